/*
 * Checks AdsAdmob under Robolectric through the messages it logs under the AdsAdmob tag and the
 * results Host collects; with the shipped settings there is no unit id, so the ad calls only log.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortenex.TDGame.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsAdmobTest {
    /**
     * Keeps only each entry's message text, in logging order, so a whole sequence can be compared
     * at once.
     */
    private static List<String> logs() {
        List<String> logs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsAdmob")) {
            logs.add(item.msg);
        }
        return logs;
    }

    @Test
    public void shippedConfigGivesNoUnitIdSoNothingShows() throws Exception {
        Host.results.clear();
        Host.listen();
        AdsAdmob ads = new AdsAdmob(Host.launch().get());
        for (int type = 0; type <= 1; type++) {
            JSONObject info = new JSONObject().put("Param1", type).put("Param2", 1);
            ads.showAds(info);
            ads.preloadAds(info);
            ads.hideAds(info);
        }
        Host.await(() -> true);
        // Six calls give exactly three lines, so this fixes how many of the calls log, not just
        // the text.
        assertEquals(List.of("unitId is null.", "unitId is null.", "unitId is null."), logs());
        assertTrue(Host.results.isEmpty());
        assertTrue(ads.isAdTypeSupported(0));
        assertTrue(ads.isAdTypeSupported(1));
        assertFalse(ads.isAdTypeSupported(2));
    }

    @Test
    public void missingParamIsLoggedAndShowsNothing() throws Exception {
        new AdsAdmob(Host.launch().get()).showAds(new JSONObject().put("Param1", 0));
        // The trailing space is part of the expected message.
        assertEquals(List.of("Error when show Ads "), logs());
    }
}
