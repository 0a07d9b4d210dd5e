package com.daldaren.android;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Base of the test classes that run the app against the stand-in server: the server's address is
 * set before the class's first test, and each test ends with no request on its way.
 */
public abstract class StandInServerTestBase {

    @BeforeClass
    public static void server() {
        AppTestSupport.startServer();
    }

    @After
    public void settle() {
        AppTestSupport.settle();
    }
}
