/*
 * Reports the IAS library name, the exact expected version 3.6.4 and the version
 * AvidAdSessionManager returns, for the chained string-equality check.
 */
package com.garrotor.advert;

import com.aldevio.avid.library.verve.session.AvidAdSessionManager;

class IasVersionCheck extends AbstractVersionCheck {
    @Override
    String getLibraryName() {
        return "IAS";
    }

    @Override
    String getExpectedVersion() {
        return "3.6.4";
    }

    @Override
    String getActualVersion() {
        return AvidAdSessionManager.getVersion();
    }
}
