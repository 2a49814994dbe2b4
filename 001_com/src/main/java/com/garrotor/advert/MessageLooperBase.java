package com.garrotor.advert;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Random;

/**
 * Owns one HandlerThread. If it fails to start, looper and handler stay null and every post is
 * dropped.
 */
abstract class MessageLooperBase {
  private volatile Looper looper;
  volatile OwnerHandler handler;

  protected abstract void dispatchMessage(Message msg);

  MessageLooperBase() {
    HandlerThread thread = null;
    try {
      thread = new HandlerThread("AVTRM[" + Math.abs(new Random().nextInt()) + "]");
      thread.start();
    } catch (Throwable t) {
    }
    if (thread != null) {
      looper = thread.getLooper();
      handler = new OwnerHandler(this, looper);
    }
  }

  /**
   * Clearing the owner drops any message still delivered afterwards and releases the reference to
   * this object.
   */
  protected void quitLooper() {
    if (looper != null) {
      looper.quit();
      looper = null;
    }
    if (handler != null) {
      handler.clearOwner();
      handler = null;
    }
  }

  // Forwards messages to its owner until the owner is cleared
  protected static final class OwnerHandler extends Handler {
    private MessageLooperBase owner;

    OwnerHandler(MessageLooperBase owner, Looper looper) {
      super(looper);
      this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
      if (owner != null) {
        owner.dispatchMessage(msg);
      }
    }

    void clearOwner() {
      owner = null;
    }
  }
}
