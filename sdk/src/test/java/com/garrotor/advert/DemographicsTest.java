package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.garrotor.advert.demographics.DemographicProfile;
import com.garrotor.advert.demographics.VWDateComponents;
import com.garrotor.advert.demographics.VWEducation;
import com.garrotor.advert.demographics.VWGender;

import java.util.Calendar;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host app tells the SDK its user's demographics: the profile it builds is stored, and an
 * adult's age and gender go with the ad requests.
 */
@RunWith(RobolectricTestRunner.class)
public class DemographicsTest {

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        ShadowLog.reset();
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void aProfileFromABirthDateIsStoredAndItsAgeAndGenderGoWithTheAdRequest() throws Exception {
        Activity activity = AdTestSupport.startSdkAndActivity(server);
        // A 30th of February: the builder logs the error and the age stays unknown.
        VWDateComponents invalid = new VWDateComponents(app, 1980, 2, 30);
        assertEquals("Invalid day of birth 30 for month 2.", ShadowLog.getLogsForTag("VerveAdSdk").get(0).msg);
        assertEquals(-1, VWUserDemographicsBuilder.create(app).birthDateComponents(invalid).build()
                .getUserDemographicsInternal().getAge());

        int year = Calendar.getInstance().get(Calendar.YEAR) - 40;
        VerveAdSDK.instance().setUserDemographics(app, VWUserDemographicsBuilder.create(app)
                .birthDateComponents(new VWDateComponents(app, year, 1, 1)).gender(VWGender.MALE)
                .education(VWEducation.SOME_COLLEGE).build());
        idleUntil(() -> VerveAdSDK.getSettingsStore(app).demographics(app).getValue().getAge() == 40, 30000);
        DemographicProfile stored = VerveAdSDK.getSettingsStore(app).demographics(app).getValue();
        assertEquals(VWGender.MALE, stored.getGender());
        assertEquals(VWEducation.SOME_COLLEGE, stored.getEducation());

        AdView view = new AdView(activity);
        activity.setContentView(view);
        view.requestAd(new AdRequest());
        idleUntil(() -> !server.requests("/banner").isEmpty(), 30000);
        LocalServer.Request request = server.requests("/banner").get(0);
        assertEquals("40", request.param("age"));
        assertEquals("male", request.param("gender"));
    }
}
