package com.garrotor.advert.collector;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.advert.NetworkSession;
import com.garrotor.advert.config.NetworkStatisticsConfig;
import com.garrotor.advert.config.NetworkStatisticsValues;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkStatisticsReport extends Collector<NetworkStatisticsValues>
{
    private static final ReentrantLock lock = new ReentrantLock();

    NetworkStatisticsReport()
    {
        super();
    }

    NetworkStatisticsReport(Context context, long cycleTime, NetworkStatisticsValues config)
    {
        super(context, cycleTime, config);
    }

    @Override
    public int getType()
    {
        return 2008;
    }

    @Override
    protected String getName()
    {
        return "networkStatistics";
    }

    @Override
    protected DataPayload createPayload()
    {
        String[] predefinedEndpoints = {   NetworkSession.RequestType.ADCEL_DISPLAY.getPath() + "http"
                                        ,  NetworkSession.RequestType.CONFIGURATION.getPath()+ "http"
                                        ,  NetworkSession.RequestType.SUPPLEMENTAL.getPath() + "http"
                                        ,  NetworkSession.RequestType.ADCEL_VIDEO.getPath() + "http"

                                        ,  NetworkSession.RequestType.ADCEL_DISPLAY.getPath() + "https"
                                        ,  NetworkSession.RequestType.CONFIGURATION.getPath()+ "https"
                                        ,  NetworkSession.RequestType.SUPPLEMENTAL.getPath() + "https"
                                        ,  NetworkSession.RequestType.ADCEL_VIDEO.getPath() + "https"
                                        };
        NetworkStatisticsPayload result = new NetworkStatisticsPayload(config);
        List<NetworkStatisticsPayload.Item> statistics = new ArrayList<>();

        boolean doUpload = false;

        for (String endpointID : predefinedEndpoints) {
            // Get statistics information related to the endpoint
            StatisticsStore.Statistic statistic = StatisticsStore.getInstance().loadStatistic(context, endpointID);
            if(statistic != null){
                doUpload = true;

                NetworkStatisticsPayload.Item item = new NetworkStatisticsPayload.Item();
                if(options.includeEndpoint()){
                    String data = statistic.endpoint;
                    if (!TextUtils.isEmpty(data)) {
                        item.endpoint = data;
                    }
                }
                if(options.includeProtocol()){
                    String data = statistic.protocol;
                    if (!TextUtils.isEmpty(data)) {
                        item.protocol = data;
                    }
                }
                if(options.includeNetworkType()){
                    String data = statistic.networkType;
                    if (!TextUtils.isEmpty(data)) {
                        item.networkType = data;
                    }
                }
                if(options.includeLoadTimes()) {
                    item.average = String.valueOf(statistic.average);
                    item.count = String.valueOf(statistic.count);
                    item.min = String.valueOf(statistic.min);
                    item.max = String.valueOf(statistic.max);
                }else{
                    result.includesLoadTimes = false;
                }
                statistics.add(item);
            }
        }

        if(doUpload) {
            result.items = statistics;
            return result;
        }else{
            return null;
        }
    }

    @Override
    Class getIntervalConfigClass()
    {
        return NetworkStatisticsConfig.class;
    }

    @Override
    Class getSectionClass()
    {
        return NetworkStatisticsValues.class;
    }

    @Override
    String getKey() {
        return "2vjmzhfu8V0";
    }

    @Override
    protected ReentrantLock getLock() {
        return lock;
    }

    @Override
    void onCleared()
    {
        super.onCleared();

        // Cleanup stored statistics
        StatisticsStore.getInstance().clearStatistics(this.context);
    }
}
