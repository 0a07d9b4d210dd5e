package standin;

/**
 * Test code only: the one way a company of the stand-in server becomes paid (billing.plan.push true,
 * no trial end) or unpaid again. No start, setting or request of the server can do this.
 */
public final class PaidPlan
{
    private PaidPlan() {}

    /** Makes the company of the user with this e-mail paid or unpaid. */
    public static void set(Model model, String email, boolean paid)
    {
        synchronized (model)
        {
            Model.Company company = model.company(email);
            model.begin();
            company.paid = paid;
            model.touch(company, "settings");
        }
    }
}
