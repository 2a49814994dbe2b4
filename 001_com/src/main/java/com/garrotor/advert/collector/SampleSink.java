package com.garrotor.advert.collector;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garrotor.advert.config.SuppDataErrorConfig;

interface SampleSink
{
    void addSample(@NonNull Context context, int signal, int signalMax, int battery, float memory);
    void flushSamples(@NonNull Context context);
    void sendSamples(Context context, SuppDataErrorConfig config);
}
