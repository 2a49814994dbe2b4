package com.garrotor.advert.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.demographics.DemographicProfile;
import com.garrotor.advert.demographics.VWGender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * What a new process starts from: the preference files on disk, and none of the in-memory
     * caches (opened preference files, encoded keys, cipher seed).
     */
    private void restartProcess() throws Exception {
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        ReflectionHelpers.setStaticField(SettingsBase.class, "keyCache", null);
        ReflectionHelpers.setStaticField(SettingsBase.class, "keyMapper", null);
        ReflectionHelpers.setStaticField(Class.forName("com.garrotor.advert.collector.CipherProvider"), "sessionSeed", null);
    }

    private String fileText(String prefsName) throws Exception {
        File file = new File(context.getDataDir(), "shared_prefs/" + prefsName + ".xml");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private SharedPreferences plain(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void valuesWrittenThroughTheEditorsAreReadBackByTheStoresOfANewProcess() throws Exception {
        PrefsStore store = new SharedPrefsSettingsStore(context);
        store.settings(context).edit(context).putInt(1).apply();
        store.settings(context).edit(context).putValue("1YNN").apply();
        store.getKeywordSettings(context).edit(context).setPartnerKeyword("partner-kw").commit();
        store.session(context).edit(context).putString("1700000000").apply();
        DemographicProfile profile = new DemographicProfile();
        profile.setGender(VWGender.FEMALE);
        profile.setAgeIfPositive(31);
        store.demographics(context).edit(context).putDemographics(profile).apply();
        store.getAdIdSettings(context).edit(context).setGoogleId("ad-id-1").setLimitAdTracking(true).save();
        store.getRequestSettings(context).getStore(context).setValue("{\"status\":{\"code\":0}}").commit();

        restartProcess();
        PrefsStore again = new SharedPrefsSettingsStore(context);

        assertEquals(1, again.settings(context).getValue());
        assertEquals("1YNN", again.getPrivacySettings(context).getPrivacyString());
        assertEquals("partner-kw", again.getKeywordSettings(context).getPartnerKeyword());
        assertEquals("1700000000", again.session(context).getTimestamp());
        DemographicProfile read = again.demographics(context).getValue();
        assertEquals(VWGender.FEMALE, read.getGender());
        assertEquals(31, read.getAge());
        assertEquals("ad-id-1", again.getAdIdSettings(context).getGoogleId());
        assertTrue(again.getAdIdSettings(context).isLimitAdTracking());
        assertEquals("{\"status\":{\"code\":0}}", again.config(context).getResultKey());

        // On disk, only the version is readable.
        String file = fileText("nmcvxjhklas");
        assertFalse(file.contains("partner-kw"));
        assertFalse(file.contains("verve_sdk_partner_keyword"));
        assertTrue(file.contains("name=\"v\">27<"));
    }

    @Test
    public void anOldPlainFileIsMovedIntoTheNewStoreOnFirstOpen() throws Exception {
        plain("Admin").edit().putString("Admin_AdminDiagnosticsEndpoint", "http://127.0.0.1:8080/config?noEnc=1").commit();
        plain("VerveSupportSettings.SupportSettings").edit()
                .putInt("v", 12).putInt("VerveAdSDK.SdkMode", 0).putString("verve_sdk_partner_keyword", "old-kw").commit();

        PrefsStore store = new SharedPrefsSettingsStore(context);
        assertEquals("http://127.0.0.1:8080/config?noEnc=1", store.getEndpointSettings(context).getEndpoint());
        assertEquals(0, store.settings(context).getValue());
        assertEquals("old-kw", store.settings(context).getPartnerKeyword());
        assertEquals(27, store.settings(context).getVersion());
        assertTrue(plain("Admin").getAll().isEmpty());
        assertTrue(plain("VerveSupportSettings.SupportSettings").getAll().isEmpty());

        // Once moved, the version is current: an old file written later stays where it is.
        plain("Admin").edit().putString("Admin_AdminDiagnosticsEndpoint", "http://127.0.0.1:9/late").commit();
        restartProcess();
        assertEquals("http://127.0.0.1:8080/config?noEnc=1", new SharedPrefsSettingsStore(context).getEndpointSettings(context).getEndpoint());
        assertEquals("http://127.0.0.1:9/late", plain("Admin").getString("Admin_AdminDiagnosticsEndpoint", null));
    }

    @Test
    public void onlyStoresBelowVersion17MigrateAndOldDemographicsAreDropped() {
        plain("jhkdsajkl78").edit().putString("v", "20").commit();
        plain("internal_session_settings").edit().putString("session_start_timestamp", "55").commit();
        plain("DemographicsData").edit().putString("VWGender", "male").commit();

        PrefsStore store = new SharedPrefsSettingsStore(context);
        assertEquals("0", store.session(context).getTimestamp());
        assertEquals("55", plain("internal_session_settings").getString("session_start_timestamp", null));
        assertEquals(27, store.session(context).getVersion());
        assertEquals(VWGender.UNKNOWN, store.demographics(context).getValue().getGender());
        assertTrue(plain("DemographicsData").getAll().isEmpty());
    }

    @Test
    public void aValueWrittenUnencodedReadsAsUnset() {
        PrefsStore store = new SharedPrefsSettingsStore(context);
        store.settings(context).edit(context).putInt("VerveAdSDK.SdkMode", 1, false).commit();
        store.settings(context).edit(context).putString("VerveAdSDK.IABUSPrivacyString", "1YNN", false).commit();

        assertEquals(-1, store.settings(context).getValue());
        assertNull(store.settings(context).getPrivacyString());
    }

    @Test
    public void theDailySequenceCountsUpWithinADayAndRestartsOnAnotherDay() {
        ConfigurationRequestSettings settings = new SharedPrefsSettingsStore(context).getSequenceSettings(context);
        assertEquals(1, settings.getDailySequenceId(context));
        assertEquals(2, settings.getDailySequenceId(context));
        assertEquals(3, settings.getDailySequenceId(context));

        settings.edit(context).putString("ConfigurationRequest.Settings.SequenceIdInfo", "400;9", true).commit();
        assertEquals(1, settings.getDailySequenceId(context));
        assertEquals(2, settings.getDailySequenceId(context));
    }

    @Test
    public void removingThePrivacyStringTurnsThePrivacyParameterOff() {
        PrefsStore store = new SharedPrefsSettingsStore(context);
        store.settings(context).edit(context).putValue("").commit();
        assertTrue(store.getPrivacySettings(context).isPrivacyParamEnabled());

        store.settings(context).edit(context).remove().commit();
        assertFalse(store.getPrivacySettings(context).isPrivacyParamEnabled());
        assertNull(store.settings(context).getPrivacyString());
    }
}
