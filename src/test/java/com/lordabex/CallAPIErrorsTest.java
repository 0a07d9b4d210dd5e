/*
 * Checks how CallAPI turns error answers into Throwables. failureFor builds a client whose
 * interceptor answers every request with a given status code and body, calls ok, and pumps the
 * main looper until a callback runs. It returns the failure, or null on success. The tests compare
 * each failure's message and cause message for many codes and body shapes.
 */
package com.lordabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * The messages the app matches on when the server answers an error (CallAPI.checkForErrorsThrowable).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallAPIErrorsTest
{
    private Throwable failureFor(final int code, final String body)
    {
        // The base URL is never reached, because the interceptor below answers every request
        // itself.
        CallAPI api = new CallAPI("id", "secret", "http://127.0.0.1/", null, null, null, "1", "agent", false);
        api.stubWithInterceptor(chain -> new okhttp3.Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("status")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build());
        // Single-element arrays let the anonymous callback write back its result.
        final Throwable[] failure = new Throwable[1];
        final boolean[] answered = {false};
        api.ok(new Callback<Object>()
        {
            public void onResponse(Response<Object> response) { answered[0] = true; }

            public void onFailure(Throwable t) { failure[0] = t; answered[0] = true; }
        });
        // Polls for up to 500 rounds of 10 ms (about 5 s), idling the main looper each round so
        // that callbacks posted to it can run.
        for (int i = 0; i < 500 && !answered[0]; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        // Fails if neither callback ran in time.
        assertEquals(true, answered[0]);
        return failure[0];
    }

    @Test
    public void successAndPlainStatusCodes()
    {
        assertNull(failureFor(204, "{}"));
        // Codes map to fixed messages: 401 means a revoked token, 500 means the server may be
        // down, 503 gives just "503", and an unhandled 304 gives "Error Code 304".
        assertEquals("The access token was revoked", failureFor(401, "").getMessage());
        assertEquals("503", failureFor(503, "").getMessage());
        assertEquals("The server may be down. Try again later.", failureFor(500, "").getMessage());
        assertEquals("Error Code 304", failureFor(304, "").getMessage());
    }

    @Test
    public void forbiddenShapes()
    {
        String changedRole = "{\"company\":{\"id\":\"1\"},\"user\":{\"id\":\"2\"}}";
        // A 403 whose body holds company and user gives "403 Unauthorized", with the raw body as
        // the cause's message.
        Throwable roleChanged = failureFor(403, changedRole);
        assertEquals("403 Unauthorized", roleChanged.getMessage());
        assertEquals(changedRole, roleChanged.getCause().getMessage());

        assertEquals("company is disabled", failureFor(403, "{\"code\":1002,\"message\":\"disabled\",\"details\":[]}").getMessage());

        // With details, the first detail's key becomes the message and its value becomes the
        // cause's message; without details, the server's message is used.
        Throwable field = failureFor(403, "{\"code\":1,\"message\":\"no\",\"details\":[{\"status\":\"inclusion\"}]}");
        assertEquals("status", field.getMessage());
        assertEquals("inclusion", field.getCause().getMessage());

        assertEquals("no", failureFor(403, "{\"code\":1,\"message\":\"no\"}").getMessage());
        assertEquals("You are not authorized to view this content", failureFor(403, "not json").getMessage());
    }

    @Test
    public void notFoundAndUnprocessable()
    {
        Throwable url = failureFor(404, "{\"status\":404,\"error\":\"Not Found\"}");
        assertEquals("URL Not Found", url.getMessage());
        assertEquals("https://dummyurl.com/api/v4/ok", url.getCause().getMessage());
        // A plain Not Found body is reported as a bad URL with the URL as the cause. When the body
        // also carries an id, the result is just "404" with no cause.
        Throwable item = failureFor(404, "{\"status\":404,\"error\":\"Not Found\",\"id\":3}");
        assertEquals("404", item.getMessage());
        assertNull(item.getCause());

        Throwable taken = failureFor(422, "{\"code\":3,\"message\":\"bad\",\"details\":[{\"email\":\"taken\"}]}");
        assertEquals("email", taken.getMessage());
        assertEquals("taken", taken.getCause().getMessage());
        assertEquals("bad", failureFor(422, "{\"code\":3,\"message\":\"bad\"}").getMessage());
    }
}
