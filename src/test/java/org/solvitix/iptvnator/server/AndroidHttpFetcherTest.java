/* The app's fetcher in front of the Xtream connection test. */
package org.solvitix.iptvnator.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;

import org.solvitix.iptvnator.Http;
import org.solvitix.iptvnator.backend.ProviderException;

public class AndroidHttpFetcherTest {
    @Test
    public void aUrlThatStrictParsingRejectsGetsTheInheritedTest() throws IOException {
        try {
            new AndroidHttpFetcher().testConnection("https://127.0.0.1:" + Http.freePort() + "/a b",
                    Collections.<String, String>emptyMap(), 2000);
            fail("a closed port cannot pass");
        } catch (ProviderException refused) {
            assertEquals("ECONNREFUSED", refused.code);
        }
    }
}
