/*
 * Adapts a VideoChromeClient to PlaybackHandler: resume notifies the client's host, pause forwards
 * to onPauseVideo, and release calls onResumeVideo and then clears the completion listener.
 */
package com.garrotor.advert.internal.video;

public class NativeVideoController
  implements PlaybackHandler
{
  private final VideoChromeClient chromeClient;

  public NativeVideoController(VideoChromeClient chromeClient)
  {
    this.chromeClient = chromeClient;
  }

  @Override
  public void resume()
  {
    ActivityHost host = chromeClient.getActivityHost();
    // The host is null after the client's release, leaving nothing to notify.
    if (host == null) {
      return;
    }

    ActivityHostNotifier hostNotifier = new ActivityHostNotifier();
    hostNotifier.notifyHost(host);
  }

  @Override
  public void pause(boolean userNavigation, boolean finishing, int configChangeMask)
  {
    chromeClient.onPauseVideo();
  }

  @Override
  public void release()
  {
    chromeClient.onResumeVideo();
    chromeClient.setCompletionListener(null);
  }
}
