package com.garrotor.advert;

import androidx.core.content.FileProvider;

/**
 * The SDK's FileProvider, declared in its manifest under the authority
 * "<application id>.verveadsdkfileprovider", through which a downloaded file is handed to other apps.
 */
public class VerveGenericFileProvider extends FileProvider {
}
