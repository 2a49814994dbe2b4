/*
 * Fetches a JSON configuration from a remote endpoint, checks it, caches it, and also offers a
 * built-in seed and a cached copy as alternatives. A caller reaches startRequest through execute
 * or loadConfig. startRequest records the partner keyword and endpoint on the instance, sets the
 * loading flag and starts ConfigTask on the thread pool. The task builds the query with buildUrl
 * and reads the reply, through a Base64 and cipher stream unless the URL carries noEnc=1. It
 * parses the reply with parseResponse and parseJson, saves a changed reply and hands it to the
 * SDK; deliverResult then calls the listener on the main thread and clears loading.
 * getCachedConfig and loadSeedName feed the stored reply and the seed string through the same
 * parseResponse path, and every PrefsStore access goes through getAdComponent's reflective lookup,
 * which yields null on any failure.
 */
package com.garrotor.advert.config;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.AdJobScheduler;
import com.garrotor.advert.Job;
import com.garrotor.advert.NetworkSession;
import com.garrotor.advert.ServiceUtils;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.collector.CipherCollector;
import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.collector.StatisticsStore;
import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.ConfigurationRequestSettings;
import com.garrotor.advert.prefs.PrefsStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance runs at most one load at a time. startRequest writes partnerKeyword and configUrl
 * before it checks loading, so a call made while a load is running still changes the values that
 * the running task reads in buildUrl and when it creates its cipher.
 */
public final class ConfigLoader extends CipherCollector implements Job<ConfigRequest, Job.Callback<ConfigResponse, ConfigResponse>> {
    /**
     * Decrypt-mode cipher, created on first use by getCipher and used only to decrypt the built-in
     * seed.
     */
    private Cipher cipher;
    /**
     * Copied from each request in startRequest. buildUrl adds it as a query parameter when it is
     * non-empty, and the task passes it on when it creates the response cipher.
     */
    private String partnerKeyword;
    /**
     * Holds the last URL the background task built; it is written from the worker thread.
     */
    private String requestUrl;
    /**
     * Listener of the running load. startRequest sets it only when it actually starts a task,
     * cancel clears it, and deliverResult reads it.
     */
    private Job.Callback<ConfigResponse, ConfigResponse> listener;
    /**
     * True from the moment a task is started until deliverResult runs, or until startRequest fails
     * to start the task. While it is true, startRequest starts nothing.
     */
    private boolean loading;
    /**
     * Base endpoint. startRequest replaces it with any non-empty request endpoint, and the value
     * then stays for later calls on this instance.
     */
    private String configUrl = "https://sdkconfig.vrvm.com/config";
    /**
     * Field initializers run in order, so configData is still null when ensureSeed runs here and
     * the built-in string gets decrypted. If decryption fails, the field stays null and
     * parseConfig later falls back.
     */
    private String configData = ensureSeed();

    /**
     * Starts a configuration request built from the stored partner keyword and endpoint.
     *
     * @param context   current application context
     * @param configSet current configuration
     * @param di        device information
     * @param now       current time
     * @param listener  receives the success or failure callback
     * @return <i>true</i> if request can be started
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean execute(Context context, ConfigSet configSet, DeviceInfo di, long now, Job.Callback<ConfigResponse, ConfigResponse> listener) {
        // configSet, di and now are not used; only the context and the listener reach the request.
        return fetchConfig(context, listener);
    }

    /**
     * Builds a request from the stored partner keyword and endpoint and starts it.
     */
    private boolean fetchConfig(Context context, Job.Callback<ConfigResponse, ConfigResponse> listener) {
        ConfigRequest request = new ConfigRequest();
        // The keyword comes from storage rather than from an argument.
        request.partnerKeyword = ServiceUtils.getStoredPartnerKeyword(context);
        PrefsStore store = getAdComponent(context);
        // The store is null when the reflective lookup fails; the endpoint then stays unset and
        // startRequest keeps the current configUrl.
        if (store != null) {
            request.endpoint = store.getEndpointSettings(context).getEndpoint();
        }
        return startRequest(context, request, listener);
    }

    /**
     * Loads the configuration from the server using the given request.
     *
     * @return <i>true</i> if request can be started
     */
    public boolean loadConfig(Context context, ConfigSet configSet, DeviceInfo deviceInfo, long now, ConfigRequest request, Job.Callback<ConfigResponse, ConfigResponse> listener) {
        // configSet, deviceInfo and now are ignored; the caller's request supplies both the
        // keyword and the endpoint.
        return startRequest(context, request, listener);
    }

    @Override
    public int getJobType() {
        // Fixed identifier that this job reports to the Job contract.
        return 1000;
    }

    /**
     * Drops the listener of the running load: its result is delivered to no one.
     */
    public void cancel() {
        // loading stays true until the task delivers, so startRequest calls made before then still
        // return true but start nothing and do not install their listener.
        listener = null;
    }

    /**
     * Builds the configuration request URL with the given sequence number.
     */
    @VisibleForTesting
    String buildUrl(Context context, int sent) {
        String url = configUrl;
        int endPos = 0, noEnc = 0;

        // The marker is only recognised when it is the first query parameter. For
        // "base?noEnc=1&x=2" noEnc becomes 1 and the cut is made at the '?'. For
        // "base?a=1&noEnc=1" the search fails, noEnc stays 0 and the whole query is dropped.
        endPos = url.indexOf("?noEnc=1");
        if (endPos > -1) {
            noEnc = 1;
        } else {
            endPos = url.indexOf('?');
        }
        if (endPos > -1) {
            // Only the path part survives; any parameters on the configured endpoint are replaced
            // by the ones built below.
            url = url.substring(0, endPos); // remove query from base url
        }

        // The builder has no scheme, authority or path, so build().toString() gives just
        // "?name=value&...", with each value percent-encoded, ready to be appended to the base.
        Uri.Builder params = new Uri.Builder();
        params.appendQueryParameter("platform", "android")
              .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
              .appendQueryParameter("region", Locale.getDefault().getCountry())
              .appendQueryParameter("sdkVersion", "3.8.2")
              .appendQueryParameter("bundleID", context.getPackageName());

        // A null or empty keyword leaves the parameter out entirely.
        if (!TextUtils.isEmpty(partnerKeyword)) {
            params.appendQueryParameter("partnerKeyword", partnerKeyword);
        }

        // AdUtils may add its parameters here, between the app fields and the sequence number.
        AdUtils.addPrivacyParam(context, params);
        // In the task, sent is the daily sequence id from the request settings, or 1 when no store
        // is reachable.
        params.appendQueryParameter("sn", String.valueOf(sent));
        // The marker is added back last so that the task's url.contains("noEnc=1") check selects
        // the plain-text read. For example, base "x?noEnc=1" with sent 3 gives
        // "x?platform=android&...&sn=3&noEnc=1".
        if (noEnc == 1) {
            params.appendQueryParameter("noEnc", "1");
        }

        return url + params.build().toString();
    }

    private boolean startRequest(Context context, ConfigRequest request, Job.Callback<ConfigResponse, ConfigResponse> listener) {
        // The keyword is overwritten even when a load is already running.
        partnerKeyword = request.partnerKeyword;

        // An empty endpoint keeps whatever configUrl holds already, which may be an endpoint from
        // an earlier request.
        if (!TextUtils.isEmpty(request.endpoint)) {
            configUrl = request.endpoint;
        }

        // It stays true when a load is already running, so true means either "started now" or
        // "another load is in progress".
        boolean started = true;

        // Only one load runs at a time. loading is cleared in deliverResult, after the
        // listener has been called, or here when the task cannot be started.
        if (!loading) {
            loading = true;
            this.listener = listener;
            // executeOnExecutor can throw, for example when the task cannot be queued. The catch
            // then reports to the listener directly on the caller's thread, with status -1 and the
            // exception message as the token, and clears loading so a later call may try again.
            try {
                ConfigTask task = new ConfigTask(context, this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Throwable err) {
                started = false;
                loading = false;
                ConfigResponse errorState = new ConfigResponse();
                errorState.setStatus(-1);
                errorState.setToken(err.getMessage());
                listener.onError(errorState);
            }
        }

        return started;
    }

    public ConfigSet getCachedConfig(Context context) {
        // Returns null when nothing is stored, the stored text does not parse, its status code is
        // not 0, or any section is missing.
        return loadCachedConfig(context);
    }

    /**
     * Returns the seed configuration, decrypting the built-in one if none is set yet.
     */
    String ensureSeed() {
        // The decryption runs again on each call until it succeeds once; after that the stored
        // string is reused.
        if (TextUtils.isEmpty(configData)) {
            configData = decrypt("EePPUS+08Nvw4A3LwDqogTM12c9GJl2ZHkLflBGR1XHfAisVkduSrkKeRKJokYxiCxYWSdwB2s3RRkwFLT/zg46rnpvssd5KmEgqRn1v6YdIDKl+vTdtMB6mYGk7Ur19q5HL1GoyBi+gJeOAM3e4Z144yA+rsVfAKpAcmlPOAwpjrX3DNp2hNZqvAz9SczO/h/1aWUqI9yiDOebumbalKDmvL/cCY2YMCPpsqdOVt0q5Hopc+2qJxNgu1n1AstzOlVuMUFxn3cpymMLGWtiPjSPu940djFLXSiQsjoiK+bDRH9wsvUKrRyaKP17C3piXm1svyAu9eRqd/qEgUis/gRgCqCsswOn15ZCvqitCn+bGTt8PvAdhjCbetiVgPcuzBRhJ19tdB4Tq38I38FT3yliIZHNUIVTNP/Ly3oVKspcUrRb5T0aPq4+wJAGULbj7VOwKO3EhoiXWsrKpPlyUQV2Khsf7cHhpdV01CT0qzqWp8cJyossUaKZPnwT7Gx9YRhx1Ds2uaTQnRNKofMWGXhm/ThDxA7zy3kk1AaYLPd1THoVrC5b7YMyjywlQgiL7PMTzUtBrNDE8Js+x+UPA/LwBrXKe2lFo3f+AaKYnYMSXh6FVm+mpvpsDe7ixGLwyuD2LwVn/aN2dWsIhlX9Ne/43+0KUAnzuTAMKBv1LHIPCd7b8jdOX9j0mJhv+fSzJYYF9qHcvArn1/SE21iagrJmWCNbrSJBA+SYSAVJA6t//mSrLrlPoLqher/+WrhFiPYWDbc0WxbMKzxJMC8IYFQC3J7esm+8VOMKigL9r5I2OCzeofaU6PKWpCif00vsa2RyTl9olrbeL40En1l3WtgzryYN+vBQgbvWsL/qNhMj15yMNnyFEF3+IV7X+K7sYwjER7GnMuOQ6x0AApAOQrI7Mf76qkUU5ceNw218jp4tqUnSob4c2Qa9gMHIqteL+GaYFSkETXFqTgHFIXWMVKJBLlfTknpCMnlGQtN8Fm6OexKEjZDp4AeEAXMTDcsrEeAlU8Qvl8DspgjaOPz5bt1MY2/rqYDOKGjwbcsDS3SzDdrskxHrJ+mw1ca6RaajbLLDY4H/7Qc9WvIw6Bj4S+bMC1JyyKlmYIqMRV9z/7yzP+uvrxakvoDEVzXbXjV5SK5yN2Al71/6e80cgGsMZZGuN1/OSjasDAqDnE+QmP9+EnONy0HghaQ42CztaHWCGOFXmY3AeHrMmCa2B7jFYiEyFkBgrMRzqMdcX2leLrjIqF1BBwVuxxqKaoxLMmEuiMMtsRkT9Q09RLDMbCgCRyVxP083Uh0axeZGngpgd2ssIGWccPIPi3kN0RlHweWea6ipx9Pf0YjTM9fY4ymA2quujK/VODXWORFTEWipBYx9PKPYGeSngMxRSoBvLAPJ8tJ5RjYVEOIqaxPhJBSFpfBFCwvKrFTFkTU0NBOVhtmt4Up+2x0tDTFalgOvHioY2z4k4/N2QB5YOvDOuu6KjDkJ0e1pHYpPeQPuWks2XDBgnZGqLZ7fFurPwROuhGQ0tsC6k7aNrLVm9NCHWzoZYcCqmlqKCBBiAYetKmcMJ0lYtcvEHm+80X6ALoeXBJKVSidsN1hSqfA6EELHV+pgLo0wb59rwU3fsN/eZ24/84ZScx2iqidLfmmlUBrhdSpuEPKnDCBOGP57UU3YBlDkvmmk2tb99E/cF3KpMc2H2Niad1WJrLYXzS/YFzs98oVKXGeO7Z/WlU6tk1pLQd0008iT3JWuUSGPltBWfj/BYhmpkiZPEm+CxtM3zXD8qRo86NSfpcFSF/bftRCcKb1ijR3ucUMZIPW20EicrIVlTz02J5QPQPrK8L2b0XCxiTYa5S2/qwffaRXGK3FpwKDwv+a3RJn0gYoOu9CqvZiOdkBQ8kbKEzn8xCA+45g/TjaXTSgcizPibAqfPWqZS+JAWg8wLftlb5uWx4gFjR4Qt0bXBHf14d3DgTROG4T4G07LKEu+Pe2MOYl38287KgoQALUxXg8GoWWnyo5QdbnD5rcL4XgUgOPIEG1/PJ/GpAkdyHfo7otIPpNhBE0w6kV0VuZgn7RZd90cLUdw2I2x1wzjnkpMTjmeYaxOpfpLqucQ1Lf6pSo1ESBVRD9/OEVjuMAmaB46wlPOk4gWbniwbaKMdxG7SWdADcECaOJi8ZvrLiqUNl4yRHAYlG4swkQ82AcUL68rTxfZzD3UdxxpXLZk3oOzALXp/EjAnhpm4rG7jKuxHwPCEtE0DYQAQpRBpguAjUhHpa4sDieVuJcsq7eK71uS5jbCteThH4wXylQsHyDYjsRAcM8zpggg4dnE9ydtjrJiXRHmX3ztJze7Nup99tBqqQroF2MBFNtpPlXKeJVY38aUjcnzS5lY42yko2zXTvmfUMWQGZBUVYgMeSqNz0kTiO/NRD+rACDE2JYMhQ4tmVBN/oW9mPwGAzd8werQ1ZifPrFt6pf4yeDxZWmyekRMgCAlpf2sdXRggztNk6XYGzQD3GXDmfdDpMoIYVEXPcXdwS0ZpGoZxsIHjabXdNynwuI+dIYxfcF3MH0kIPKR99wXzAHskwuFJf6WUu0iliPBZasKoaXa0Bn9b1exr+7fdvL7TDU7ZIFo+mlBI9WovLka2VvLsX7Ar+sKzqFPNISIDS2YFDlfSp8Gu96U2cMoK95H4fszSVuhcPto8GaYxiF5wgWXN0Gq/IdJk8XJYexQJF9mlLH04Q+dczJkuz1XdIxmv6yxRqGBLrxKDHYNff15J7VjbAH8uPjI8RSdoQ6GQ4h7Ilg5ULD9NY8tnQIMhXuz4raLQ05QKeInutWtTsFUHK5PHKy72AcP2aSQFrTH1yBsVkgRU+8pyrcHTEa/j3ShVJ3Jg2drciOW19NR0lJ71hyNVc5FjyL4vs/ca8AVk0hCcFkg+mMgO4BkD/5/VDD8G3LlOEc6OUf8g1Ghd+ot83AhLfPlsIto8XLmfgGAbe4t5r4Q4Atbpg3ZWy1ISK0GpLgc23GOQTVi3/InFFGiAtcKezSYtT1bRZQGpnx4rU0SIMHHLi9i/nWPrLVPVeAXPSYEApvZRpwSvosbczuWzvywJsuyhPMqgHHoMA1QlwqYVHOoZbWoxrdt5XlA/wH7LhK5e/qVSrRErfQ1ZZON/lq0LwlhB03LfOA5oK90Kmym0T3NMcafQ5aJt2n6axB8Q2b9o2N8mOv1WDa/a7ryaRtXDahGExLz4J/wk4bLyH/BAWvKkwBMZAGzHR1sG/xcCIi1aQbTBpZXHpuETUuBac3NbuWeNhcML81kzBj8FTMoxeafEml93VQLm8pwacdX01EWJ69VIGeHgWieVTg1l2f26dwWcJsOL/Xez5j+9gczEwoRXa1O/Ly2sG7O4LzhVHhSBehfPDvDEM0/iMITXYnxOur7MusvPUTS49CtKJVCIt/xx9JpnHdFYsqHwbCRPCbD596R+SCV/MTKsxqUX7YdDV3KX7VDtrmufZy2HJDRUWSPSV6KLblwIA2ceVusqxfL4jV0wW2XYyFxlo3DN6IGD4XXMEnnrdCDU2gva2rEypdPw7BG03XrlDeysD28S9Lcg2DV+EGqkNIkQZsC1gzyrUbHRK056ZtCvrjozrY7e0ljtmlCsAeT7AG4qt5pqyYsh9il5T887u1TzjFtZJmEgpygtCadNd7tC4o+MYqbxl/SwEOXwHCewGTpSIZk78tsXSB2kvVXSo1x5KTZYkANttE/NTBQbcF5jv7QBcareZL5TgnXu7TRA4jQFWiKQzRYL+6qDkYndtPvlYfEBDN5I152TDnJjFj1AhGMeeT3OSBMr5wjMMI/C1KvQHcqF5tc4GFPsgfHpidOPwQW634AJ9JBhw/lyn/csZQEuS/eu5Kt8TzT/OBOeN1718sOtzk2SctwitbqZv0uHsRzqtswrqqo5jVekEvwezuI4QbxmQKWfu2hrq785xd12pk4EcYLWxlVXnkwLHnpqmjgeYdYaE0c3o53I4cJ1mSIUvn27rILIpP9WD8EmOsHAU4WZNZ7WT+/5Gk/VeJymYHqJakClFvaN9br1dcoyPH0bniaY0xIOH9qanRBcAF0Dbw0uisIlztGtc6JkzQEg/OSsekdV//ELUONhfeTJuumFHWOuyn9o3WEVmYoa0e1VIeWmSCoJVa3WN3m7uLwKUHG0+bGgbhoBaZqRS85Qsb8e6zndxTSCvisx/TT1mIKMgHb4Wh3zej1K+nBwS0pA1WY4J/7rJyu5UMbwfrZ4R9iQ3ZfNFKkVQgdzij5LoA6VarcsplwSOPGmejLvKrqDj+cjdsZC/cZ1r6ww472S3rkL3l1qqX7n3kRZOwGziWTQAxjB+7Mdytkc08Eu1IS4VEa5mYxnMkI3luVwrxGfN1hKwXWJ7XWRp5i87yEYwBD/rit6RvF6D/fZkyKZkfxlPjj9jXp67LlYtptZZ+P4tiJtnMVnvP/6VaJtdsVBLvHxavAW2xodKKeoPaDT5eZfng56Ok8g8faHywXih1YGS3Kxlv8hr2mFbu1gpS+S2HewfWomy1RNihp8P47VYURCge8bEDbOyrs2ArPhbBzJAVRhi/lVE0fp03yieMuKHl2UCdZ7LnwI7Hhn/Rc2ksaOo+uXv8JyzFma595MerJ/I7zdgLlHgyt32/52OIcjq4HFEHuM+ntuaoahG1ZYOGUQDYGas9JqlmwohR8N4Lj5ttjAoGnrtSDsuCfHzbgQGkb1/6esVfewRtySJgXHnAYda7Wey38w9+iaH0QPnru+m0PGipIgaVMFSeF2Wwl7xP6ihGQlrfzsnkSQcgnYUIl+kbLDHZyOY8tdUjKFs8Yp8fOhnwnvFbNUdrekHUqXEkf4RYp02/QnRk8PfpZ+qz+pjvU/urxdmxF6buHAMIyn9+eW+Vudx9S9La3ESvbcAfEKUqfVkxlShfjA0iG7+r2GVLt9ACTOWKTm4HEoGzO0O5V5r4szNkigexpeFg2xbMRghbaPexnJMBfh3JImAGJWXS0qQtXny7muCcuPKhEkj5pUuhafwSOjTcp75ZJCxRWOrK2jJVoH8cTFyCcpYcilnF7LtHf8X29u41fqTvwn1hj0UHs3cOMgHSUe0vn/zHkbdvd0pWlfF+1JvKN3+W/xyTmdU2j46LvAV9CSoeMYHI2kJUDPiyF40h4EfWfLQoITuEShnp/phPMgpHfefuWq1GuA80MYHyNI+jvVbgubONz+ZMd0GgxHY24GuRmVaBpVtaQ9pApx4Nt319g5GS9rFlq6nBbQZIIjTzzAhca171BK8m4+f+nH4Es/yhwSN72mmYVRqrqrg5NA4/v6aLCWJi3K3kwbRDOPisM6uZqmlW6fZPQFIp/KNtl+ca8M9jS1VRCBPciJh2XIER5CaVIaGcN9ATlYKkuzgHjGsk8BRzLRXuvASRg8tgWj5TAx8axd3ZHsDmcBZprUYPhxgUmOrDlDIvSuIEe5V7pARTSqiDGqCE3jvUxyXZlCRk6G/1TIvliYi8hUibV27sFhjkltMi/+Ab+fmXaKPpvCehYmKwf+ir7FBesRyiTnhbr9k4KyeLRhkPXwxuHWPdBwp68iYhuPMLlfbE7E457l6aFI0CmamkuYwy3bQ1L9PGrgjB716clCBbJL9hqq/IwIIsIhr/aCbT92TS29xC2Cxl5+RbKiTbP7iH7tsNpnEuwoXB/Q24I3+Flcu9AQTKJ34eB9TJRUbXMgc8ru1dahQbA/04TYF+cm1BVtSv8ABi9T1DHjDR/ZnMPGEBybVZQ0xfcl2p3aymACujUTM4ei4SGltC6hDA2Y+BN96eoEdj4NqO7BzZjHgerCNE6A6lEVhAHJk6eYJVEytf5NH+cw28OVlZSpakgrRgFCFipqA0wxPtukeVnY96kkXISE2EOUEjOBqMiY7x4MpdYBQTGhF+zreZu5ISsov0Z7S7KEsq+TeuJtmPO6yCXnCHe7UGRDy/vfucH3XyDoGaOdoJ7oledZFlY/5077Av6XG96H4j18EhJTktmKsCxS6t+nxOB1rklfBFpFrRhgMkEZtRy+HenOWjF+8quyUOsJ5S9GqoI=");
        }
        return configData;
    }

    /**
     * Returns the decryption cipher, creating it on first use.
     */
    private synchronized Cipher getCipher() {
        // synchronized, so concurrent first calls create only one cipher. doFinal resets a Cipher
        // to its initialised state, so the same object can decrypt repeatedly.
        if (cipher == null) {
            cipher = createCipher(Cipher.DECRYPT_MODE);
        }
        return cipher;
    }

    /**
     * Decrypts a Base64 encoded string.
     *
     * @return plain-text string or <i>null</i> on failure
     */
    @Nullable
    private synchronized String decrypt(@Nullable String ciphertext) {
        String plaintext = null;
        if (ciphertext != null) {
            try {
                // Any failure, including a cipher that could not be created or a bad Base64 input,
                // ends in the empty catch and returns null.
                Cipher cipher = getCipher();
                byte[] outputBytes = Base64.decode(ciphertext, Base64.CRLF);
                // The decrypted bytes are read as UTF-8.
                plaintext = new String(cipher.doFinal(outputBytes), "UTF-8");
            } catch (Throwable err) {

            }
        }
        return plaintext;
    }

    @Nullable
    private String getFallbackConfig() {
        String data = null;
        try {
            // Fixed Base64 text decoded as UTF-8; loadSeedName uses it as the last resort. It is
            // null only if decoding throws.
            data = new String(Base64.decode("eyJzdGF0dXMiOiB7ImNvZGUiOiAwLCJtZXNzYWdlIjogInN1Y2Nlc3MifSwiY29uZmlncyI6IHt9fQ==", Base64.CRLF), "UTF-8");
        } catch (Exception ignore) {

        }
        return data;
    }

    /**
     * Parses the seed configuration, falling back to the default response if it can't be parsed.
     */
    public ConfigSet loadSeedName() {
        // Parses whatever configData holds: the decrypted seed, or the fallback after an earlier
        // failed attempt.
        ConfigSet configSet = parseConfig();
        if (configSet == null) {
            // Replaces configData for good on this instance, so later calls parse the fallback
            // directly.
            configData = getFallbackConfig();
            configSet = parseConfig();  // try again with fallback
        }

        if (configSet != null) {
            // Writes a static field, so the endpoint from the buffer section applies to every user
            // of SuppDataConfig, not just this instance.
            SuppDataConfig.DEFAULT_ENDPOINT = configSet.getBuffer().getEndpoint();
        }

        return configSet;
    }

    @Nullable
    private ConfigSet parseConfig() {
        ConfigResponse state = null;
        try {
            // A null configData throws at getBytes and is caught, giving null. parseResponse
            // itself never throws for bad content, and getSettings is non-null only when the
            // status code was 0.
            state = parseResponse(new ByteArrayInputStream(configData.getBytes("UTF-8")));
        } catch (Exception err) {

        }
        return state != null ? state.getSettings() : null;
    }

    public static boolean isEnabled(Context context) {
        PrefsStore store = getAdComponent(context);
        // True only when the store is reachable and its request settings report a stored result.
        return store != null && store.getRequestSettings(context).hasResultKey();
    }

    /**
     * Converts server response to configuration object
     */
    @NonNull
    @VisibleForTesting
    ConfigResponse parseResponse(InputStream is) throws IOException {
        ConfigResponse state = new ConfigResponse();
        BufferedReader buffered = null;
        try {
            buffered = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder content = new StringBuilder();
            String temp;
            // Lines are joined without separators; raw line breaks carry no meaning in JSON text.
            while ((temp = buffered.readLine()) != null ) {
                content.append(temp);
            }
            String response = content.toString();

            // The raw joined text is kept so that the task can compare it with the cached copy and
            // save it unchanged.
            state.setEndpoint(response);
            ConfigLists configLists = parseJson(response);
            // Any problem that parseJson recorded (unexpected names, extras or per-key entries)
            // rejects the whole response. The thrown exception is caught below, so the result has
            // status -1 and the token "validation error".
            if (!configLists.isNamesEmpty() || !configLists.extras.isEmpty() || !configLists.listsByKey.isEmpty()) {
                throw new JSONException("validation error");
            }

            ConfigSet configSet = configLists.config;
            // info is null when the "status" object was missing; version -1 then marks the result
            // as failed.
            if (configSet.info == null) {
                configSet.info = new VersionKey();
                configSet.info.version = -1;
                configSet.info.name = "Unknown status, status missing in response!";
            }

            // Status starts at -1, and only a server code of 0 attaches settings and sets status
            // 0. For example, code 3 gives status -1, error code 3 and no settings.
            state.setStatus(-1);
            if (configSet.info.version == 0) {
                configSet.initialize();
                state.setSettings(configSet);
                state.setStatus(0);
            }
            // The server code becomes the error code that the task and deliverResult check.
            state.setErrorCode(configSet.info.version);
            state.setMessage(configSet.info.name);
        } catch (Throwable err) {
            state.setStatus(-1);
            state.setToken(err.getMessage());
        } finally {
            // The raw stream is closed as well, which covers the case where the reader was never
            // built.
            if (buffered != null) {
                try { buffered.close(); } catch (IOException ignore) { }
            }
            if (is != null) {
                try { is.close(); } catch (IOException ignore) { }
            }
        }
        return state;
    }

    /**
     * Returns previously cached configuration string
     *
     * @return cached configuration or <i>null</i>
     */
    @Nullable
    @VisibleForTesting
    synchronized String readCachedConfig(Context context) {
        // Returns the previously saved raw response, which the task compares with new responses.
        PrefsStore store = getAdComponent(context);
        if (store != null) {
            return store.getRequestSettings(context).getResultKey();
        }
        return null;
    }

    /**
     * Parses and validates the cached configuration.
     * @return mapped set of configurations when it's valid, <i>null</i> otherwise
     */
    @Nullable
    private ConfigSet loadCachedConfig(Context context) {
        ConfigResponse state = null;
        String configResult = readCachedConfig(context);
        if (!TextUtils.isEmpty(configResult)) {
            try {
                // getBytes("UTF-8") is the only source of the IOException here; parseResponse
                // catches its own failures.
                state = parseResponse(new ByteArrayInputStream(configResult.getBytes("UTF-8")));
            } catch (IOException ignore) {

            }
        }

        // A response with status 0 is still rejected unless every section is present.
        return state != null && isValidConfig(state.getSettings()) ? state.getSettings() : null;
    }

    private boolean isValidConfig(ConfigSet config) {
        // Every section accessor must be non-null. Only the cached path applies this check; fresh
        // and seed responses are not checked this way.
        return  config != null &&
                config.getBuffer() != null &&
                config.getTiming() != null &&
                config.getAd() != null &&
                config.getDevice() != null &&
                config.getAudio() != null &&
                config.getSession() != null &&
                config.getRequest() != null &&
                config.getNetwork() != null &&
                config.getMedia() != null &&
                config.getLog() != null &&
                config.getPlayer() != null &&
                config.getHeartbeat() != null &&
                config.getOrigin() != null &&
                config.getProxy() != null &&
                config.getQuota() != null &&
                config.getRetry() != null &&
                config.getTracking() != null &&
                config.getUpload() != null &&
                config.getVideo() != null &&
                config.getWindow() != null &&
                config.getCellular() != null &&
                config.getSchedule() != null &&
                config.getStatistics() != null &&
                config.getCreativeError() != null &&
                config.getSuppDataError() != null &&
                config.getAnalytics() != null &&
                config.getPrivacy() != null;
    }

    /**
     * Stores the raw server response.
     *
     * @param context current application context
     * @param result  raw response
     */
    @VisibleForTesting
    @WorkerThread
    void saveConfig(Context context, String result) {
        // Saves the raw text that readCachedConfig later returns. It is skipped silently when the
        // store cannot be reached.
        PrefsStore store = getAdComponent(context);
        if (store != null) {
            store.getRequestSettings(context).getStore(context)
                 .setValue(result)
                 .commit();
        }
    }

    @VisibleForTesting
    ConfigLists parseJson(@NonNull String html) {
        ConfigLists lists = new ConfigLists();
        // Problems are recorded in lists rather than thrown. When null is returned, lists.config
        // stays unset and parseResponse ends in its catch.
        JSONObject config = JsonUtils.parseJsonReporting(html, lists);
        if (config != null) {
            // This names list feeds the key checks below. A new section needs both an entry here
            // and a read further down.
            String[] names = {
                "status", "code", "message", "configs",
                "location_config", "battery_config", "device_config", "demographics_config",
                "settings_config", "heading_config", "processes_config", "supp_data_config",
                "viewability_config", "refresh_config", "log_config", "proxy_config",
                "template_base_url_config", "application_details_config", "general_config",
                "integration_details_config", "network_statistics_config", "cellular_network_config",
                "notifications_config", "creative_error_config", "supp_data_error_config",
                "video_player_config", "video_wifi_config", "video_cellular_config",
                "vast_request_config", "vast_parsing_config", "analytics_application_details_config",
                "features_config", "ads_config", "privacy_config", "adv_attribution_config", "gimbal_config"
            };
            // Top-level keys that are not in names are recorded as problems, which parseResponse
            // treats as a rejection.
            JsonUtils.reportUnexpectedKeys(config, null, Arrays.asList(names), lists);

            ConfigSet set = new ConfigSet();
            // Runs on the raw text, so it sees the key names as written rather than the parsed
            // object.
            JsonUtils.checkDuplicateKeys(html, Arrays.asList(names), lists);

            // A missing "status" object is recorded as a problem, and info stays null.
            JSONObject status = JsonUtils.getRequiredJsonObject(config, null, "status", lists);
            VersionKey info = null;
            if (status != null) {
                info = new VersionKey();
                info.version = JsonUtils.getRequiredInt(status, "status", "code", lists);
                info.name = JsonUtils.getRequiredString(status, "status", "message", lists);
            }
            set.info = info;

            // A positive code marks an error answer: only "status", "code" and "message" may
            // appear at the top, so no sections are read. For {"status":{"code":2,...}},
            // rootConfig stays null and parseResponse returns status -1 with error code 2.
            if (info != null && info.version > 0) {
                JsonUtils.reportUnexpectedKeys(config, null, Arrays.asList("status", "code", "message"), lists);
            } else {
                // For code 0, or a negative code, a "configs" object is required.
                JSONObject configs = JsonUtils.getRequiredJsonObject(config, null, "configs", lists);
                if (configs != null) {
                    ConfigSections sections = new ConfigSections();
                    // optString returns "" for a missing key, so each section is kept as its raw
                    // JSON text, and each read is followed by validateJson, which records any
                    // problem under that section's name.
                    sections.location = configs.optString("location_config");
                    JsonUtils.validateJson(sections.location, "location_config", lists);
                    sections.battery = configs.optString("battery_config");
                    JsonUtils.validateJson(sections.battery, "battery_config", lists);
                    sections.device = configs.optString("device_config");
                    JsonUtils.validateJson(sections.device, "device_config", lists);
                    sections.demographics = configs.optString("demographics_config");
                    JsonUtils.validateJson(sections.demographics, "demographics_config", lists);
                    sections.settings = configs.optString("settings_config");
                    JsonUtils.validateJson(sections.settings, "settings_config", lists);
                    sections.heading = configs.optString("heading_config");
                    JsonUtils.validateJson(sections.heading, "heading_config", lists);
                    sections.processes = configs.optString("processes_config");
                    JsonUtils.validateJson(sections.processes, "processes_config", lists);
                    sections.suppData = configs.optString("supp_data_config");
                    JsonUtils.validateJson(sections.suppData, "supp_data_config", lists);
                    sections.viewability = configs.optString("viewability_config");
                    JsonUtils.validateJson(sections.viewability, "viewability_config", lists);
                    sections.refresh = configs.optString("refresh_config");
                    JsonUtils.validateJson(sections.refresh, "refresh_config", lists);
                    sections.log = configs.optString("log_config");
                    JsonUtils.validateJson(sections.log, "log_config", lists);
                    sections.proxy = configs.optString("proxy_config");
                    JsonUtils.validateJson(sections.proxy, "proxy_config", lists);
                    sections.templateBaseUrl = configs.optString("template_base_url_config");
                    JsonUtils.validateJson(sections.templateBaseUrl, "template_base_url_config", lists);
                    sections.applicationDetails = configs.optString("application_details_config");
                    JsonUtils.validateJson(sections.applicationDetails, "application_details_config", lists);
                    sections.general = configs.optString("general_config");
                    JsonUtils.validateJson(sections.general, "general_config", lists);
                    sections.integrationDetails = configs.optString("integration_details_config");
                    JsonUtils.validateJson(sections.integrationDetails, "integration_details_config", lists);
                    sections.notifications = configs.optString("notifications_config");
                    JsonUtils.validateJson(sections.notifications, "notifications_config", lists);
                    sections.videoPlayer = configs.optString("video_player_config");
                    JsonUtils.validateJson(sections.videoPlayer, "video_player_config", lists);
                    sections.vastRequest = configs.optString("vast_request_config");
                    JsonUtils.validateJson(sections.vastRequest, "vast_request_config", lists);
                    sections.vastParsing = configs.optString("vast_parsing_config");
                    JsonUtils.validateJson(sections.vastParsing, "vast_parsing_config", lists);
                    sections.videoWifi = configs.optString("video_wifi_config");
                    JsonUtils.validateJson(sections.videoWifi, "video_wifi_config", lists);
                    sections.videoCellular = configs.optString("video_cellular_config");
                    JsonUtils.validateJson(sections.videoCellular, "video_cellular_config", lists);
                    sections.networkStatistics = configs.optString("network_statistics_config");
                    JsonUtils.validateJson(sections.networkStatistics, "network_statistics_config", lists);
                    sections.cellularNetwork = configs.optString("cellular_network_config");
                    JsonUtils.validateJson(sections.cellularNetwork, "cellular_network_config", lists);
                    sections.creativeError = configs.optString("creative_error_config");
                    JsonUtils.validateJson(sections.creativeError, "creative_error_config", lists);
                    sections.suppDataError = configs.optString("supp_data_error_config");
                    JsonUtils.validateJson(sections.suppDataError, "supp_data_error_config", lists);
                    sections.analyticsApplicationDetails = configs.optString("analytics_application_details_config");
                    JsonUtils.validateJson(sections.analyticsApplicationDetails, "analytics_application_details_config", lists);
                    sections.features = configs.optString("features_config");
                    JsonUtils.validateJson(sections.features, "features_config", lists);
                    sections.ads = configs.optString("ads_config");
                    JsonUtils.validateJson(sections.ads, "ads_config", lists);
                    sections.privacy = configs.optString("privacy_config");
                    JsonUtils.validateJson(sections.privacy, "privacy_config", lists);
                    sections.advAttribution = configs.optString("adv_attribution_config");
                    JsonUtils.validateJson(sections.advAttribution, "adv_attribution_config", lists);
                    sections.gimbal = configs.optString("gimbal_config");
                    JsonUtils.validateJson(sections.gimbal, "gimbal_config", lists);

                    // rootConfig is set only when "configs" was present; otherwise the set carries
                    // only info.
                    set.rootConfig = sections;
                }
            }
            // The set is attached even without a status, so parseResponse can substitute its
            // unknown-status marker.
            lists.config = set;
        }
        return lists;
    }

    @Nullable
    private static PrefsStore getAdComponent(@Nullable Context context) {
        if (context != null) {
            try {
                // Reaches a static method on VerveAdSDK by name. A missing method, an access
                // failure, a failure inside the call or a wrong return type all end in the empty
                // catch and give null, as does a null context.
                Method method = VerveAdSDK.class.getDeclaredMethod("getSettingsStore", Context.class);
                method.setAccessible(true);
                return (PrefsStore) method.invoke(null, context);
            } catch (Exception err) {

            }
        }
        return null;
    }

    /**
     * Loads the configuration from the server in the background
     * and reports the result to the owner's listener.
     */
    static class ConfigTask extends AsyncTask<Void, Void, ConfigResponse> {
        /**
         * Weak references let the context and the owner be collected while the request runs. If
         * either is gone when doInBackground starts, the result is "Internal Error".
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<ConfigLoader> ownerRef;
        /**
         * Each task gets its own provider, which creates the response cipher in createCipher.
         */
        private final CipherFactory cipherProvider;

        ConfigTask(Context context, ConfigLoader owner) {
            contextRef = new WeakReference<>(context);
            ownerRef = new WeakReference<>(owner);
            cipherProvider = new DefaultCipherProvider();
        }

        @Override
        protected ConfigResponse doInBackground(Void... args) {
            Context context = contextRef.get();
            ConfigLoader owner = ownerRef.get();
            ConfigResponse state = new ConfigResponse();
            NetworkSession session = null;
            // The current configuration is read first. It decides whether network statistics are
            // recorded and serves as the previous state given to AdJobScheduler.
            ConfigSet set = ConfigProvider.getCurrentConfig(context);
            if (context != null && owner != null) {
                HttpURLConnection connection = null;
                try {
                    AdRequestOptions.ConnectionParams params = new AdRequestOptions.ConnectionParams();
                    // retries 0 makes a single attempt.
                    params.mode = 1;
                    params.timeout = 10000;
                    params.retries = 0;

                    PrefsStore store = getAdComponent(context);
                    // Despite the name, this value is the daily sequence id and becomes the sn
                    // parameter; it stays 1 when no store or settings are available.
                    int apiVersion = 1;
                    if (store != null) {
                        ConfigurationRequestSettings settings = store.getRequestSettings(context);
                        if (settings != null) {
                            apiVersion = settings.getDailySequenceId(context);
                        }
                    }

                    String url = owner.buildUrl(context, apiVersion);
                    owner.requestUrl = url;

                    // for logging requests
                    String protocol = "http";
                    if (url.startsWith("https")) {
                        protocol = "https";
                    }

                    connection = AdRequestOptions.openConnection(url, params);

                    try {
                        // A session is created only when the statistics interval is positive and
                        // network statistics are enabled; any exception while checking leaves
                        // session null.
                        if (set.getStatistics().getInterval() > 0L && set.getBuffer().networkStatistics.isEnabled()) {
                            session = new NetworkSession(protocol, NetworkSession.RequestType.CONFIGURATION, NetworkSession.detectNetworkType(context));
                        }
                    } catch (Exception ignore) {

                    }
                    // Request headers must be set before getResponseCode, which sends the request.
                    connection.setRequestProperty("User-Agent", AdUtils.buildSdkUserAgent(context));

                    int response = connection.getResponseCode();
                    // Only 2xx replies are parsed; anything else becomes status -1 with the status
                    // code in the token.
                    if (response >= 200 && response < 300) {
                        InputStream is;
                        // A plain-text read happens only when the URL still carries noEnc=1, which
                        // buildUrl keeps only when the configured endpoint had it as its first
                        // parameter.
                        boolean needDecipher = !url.contains("noEnc=1");
                        if (needDecipher) {
                            // Uses the keyword held on the owner, which a later startRequest call
                            // may already have changed.
                            Cipher cipher = createCipher(context, owner.partnerKeyword);
                            if (cipher == null) {
                                // The message of this exception becomes the token, so the load is
                                // reported as failed.
                                throw new IOException("Configuration cipher unavailable");
                            }
                            is = new CipherInputStream(new Base64InputStream(connection.getInputStream(), Base64.NO_WRAP), cipher);
                        } else {
                            is = connection.getInputStream();
                        }

                        state = owner.parseResponse(is);
                    } else {
                        state = new ConfigResponse();
                        state.setStatus(-1);
                        state.setToken("Configuration request failed with status " + response);
                    }
                } catch (Exception err) {
                    // The error code stays at its initial value, and the token carries the
                    // exception message.
                    state.setToken(err.getMessage());
                } finally {
                    if (connection != null) {
                        // parseResponse has already read and closed the stream, so disconnecting
                        // here loses nothing.
                        connection.disconnect();
                    }
                }

                // record statistics
                if (session != null) {
                    try {
                        // The session is closed after the full read and disconnect; failures while
                        // recording are ignored.
                        session.markEnded();
                        StatisticsStore.recordSample(context, session);
                    } catch (Exception ignore) {

                    }
                }

                // The final status is -1 for failure, 0 for a new valid response, and 1 for a
                // response identical to the cached one.
                int status = -1;
                if (TextUtils.isEmpty(state.getToken()) && state.getErrorCode() == 0) {
                    String value = state.getEndpoint();
                    ConfigSet config = state.getSettings();
                    if (config != null && !TextUtils.isEmpty(value)) {
                        String cache = owner.readCachedConfig(context);
                        status = 0; // valid response
                        // The comparison uses the raw joined text, so any change in the text, even
                        // only in whitespace, counts as a new response.
                        if (!TextUtils.isEmpty(cache) && value.equals(cache)) {
                            status = 1; // same response as before
                        } else {
                            // A new response is saved first, then handed to the SDK, and then job
                            // changes are worked out from the previous set and the new one. An
                            // identical response (status 1) skips all three steps.
                            owner.saveConfig(context, value);
                            notifySdk(state.getSettings());
                            AdJobScheduler.applyChanges(context, set, state.getSettings());
                        }
                    }
                }

                // This overwrites the status that parseResponse set, so status is now the outcome
                // of the whole load.
                state.setStatus(status);
            } else {
                // The context or the owner was collected before the request could start.
                state.setStatus(-1);
                state.setToken("Internal Error");
            }
            return state;
        }

        @Override
        protected void onPostExecute(ConfigResponse state) {
            // Runs on the main thread, so the listener and the loading flag are updated there.
            deliverResult(state);
        }

        /**
         * A non-empty token or a status code other than 0 (an error answer, or no answer read) means
         * failure, whatever the status. If the owner has been collected, nothing is delivered. If it
         * has no listener, nothing is delivered but loading is still cleared.
         */
        protected void deliverResult(ConfigResponse state) {
            ConfigLoader owner = ownerRef.get();
            if (owner != null) {
                if (owner.listener != null) {
                    // hasToken matches the TextUtils.isEmpty(getToken()) check in doInBackground.
                    if (state.hasToken() || state.getErrorCode() != 0) {
                        if (state.getErrorCode() > 0) {
                        }
                        owner.listener.onError(state);
                    } else {
                        owner.listener.onSuccess(state);
                    }
                }
                // loading is cleared only after the listener has returned, so a startRequest
                // called from inside the callback still sees a load in progress, returns true and
                // starts nothing.
                owner.loading = false;
            }
        }

        /**
         * Passes the new configuration to the SDK.
         */
        private void notifySdk(ConfigSet configSet) {
            try {
                // setConfig is a static method reached by reflection. If the call fails, the new
                // response stays saved but the SDK does not get it in this load.
                Method method = VerveAdSDK.class.getDeclaredMethod("setConfig", ConfigSet.class);
                method.setAccessible(true);
                method.invoke(null, configSet);
            } catch (Exception err) {

            }
        }

        /**
         * @return cipher object prepared to decrypt the response, or <i>null</i> on failure
         */
        @VisibleForTesting
        synchronized Cipher createCipher(@NonNull Context context, @Nullable String partnerKey) {
            Cipher cipher = null;
            try {
                // Any Throwable from the provider gives null, which doInBackground turns into the
                // "Configuration cipher unavailable" failure.
                cipher = cipherProvider.createCipher(context, partnerKey);
            } catch (Throwable e) {

            }
            return cipher;
        }

        static class DefaultCipherProvider extends CipherFactory {
            @Override
            protected synchronized Cipher createCipher(@NonNull Context context, @Nullable String partner) {
                // The partner keyword takes part in building the decrypt-mode cipher through
                // CipherFactory.initCipher.
                return initCipher(context, partner, Cipher.DECRYPT_MODE);
            }
        }
    }
}
