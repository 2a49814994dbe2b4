package com.garrotor.advert.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrotor.advert.MraidJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeHostTest {

    private final List<String> forwarded = new ArrayList<>();
    private final MraidJsBridge recorder = (MraidJsBridge) Proxy.newProxyInstance(
            MraidJsBridge.class.getClassLoader(), new Class<?>[]{MraidJsBridge.class},
            (proxy, method, args) -> {
                forwarded.add(method.getName());
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });

    @Test
    public void theFirstCallOtherThanCloseTellsTheListenerOnceOnTheMainThread() {
        BridgeHost host = new BridgeHost(recorder);
        int[] firstCalls = {0};
        host.setListener(() -> firstCalls[0]++);

        host.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, firstCalls[0]);

        host.getVersion();
        host.expand();
        assertEquals(0, firstCalls[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, firstCalls[0]);
        assertEquals(List.of("close", "getVersion", "expand"), forwarded);
    }

    @Test
    public void the25thActionInOneSecondAndLaterOnesAreDroppedWhileGettersPass() throws InterruptedException {
        BridgeHost host = new BridgeHost(recorder);
        for (int i = 0; i < 30; i++) {
            host.open("http://127.0.0.1/x");
        }
        host.getMaxSize();
        host.close();

        assertEquals(24, forwarded.stream().filter("open"::equals).count());
        assertEquals(List.of("getMaxSize", "close"), forwarded.subList(24, 26));

        // The window runs on the wall clock.
        Thread.sleep(1000);
        host.resize();
        assertEquals("resize", forwarded.get(forwarded.size() - 1));
    }
}
