/*
 * Collects items added from any thread and passes them to a BatchCallback in fixed-size groups
 * from a background timer. The constructor turns the sample frequency into a group size covering
 * about 30 ms. It then schedules a task every 8 ms: once enough items are queued, the task removes
 * exactly that many from the front under the items lock and copies them into an array typed by the
 * first non-null item's class. It calls onBatchReady outside the lock. stop() cancels the timer
 * and leaves queued items undelivered.
 */
package com.obvifen.sdk.ecg;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BatchBuffer<T> {
    private final List<T> items = new ArrayList<T>(100);
    private final Timer timer = new Timer();
    private BatchCallback<T> listener;
    private int batchLimit=2;
    private int batchCount;

    public BatchBuffer(int frequency, BatchCallback<T> listener) {
        this(frequency,listener,2);

    }
    public BatchBuffer(int frequency, BatchCallback<T> listener,int batchLimit) {
        this.listener = listener;
        this.batchLimit=batchLimit;
        // Example: frequency 125 gives Utime 8 ms and batchCount 30 / 8 = 3 by integer division,
        // so each delivery carries 3 items.
        int Utime=1000/frequency;//the operate cycle time
        int batchTimeCount=30;//msecond
        batchCount = (batchTimeCount)/Utime;



        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (items.size() >= batchCount) {
                    List<T> targets = new ArrayList<T>();
                    Class cls=null;
                    // Removal holds the same lock as add(), so appends from other threads cannot
                    // interleave with taking a group.
                    synchronized (items) {

                        for (int i = 0; i < batchCount; ++i) {
                            T first = items.get(0);
                            if(cls==null&&first!=null){
                                cls=first.getClass();
                            }
                            targets.add(first);
                            items.remove(0);
                        }
                    }
                    try {
                        T[] arrays =(T[]) Array.newInstance(cls,targets.size());
                        arrays= targets.toArray(arrays);

                        listener.onBatchReady(arrays);
                    }
                    catch (Throwable ex){
                        ex.printStackTrace();
                    }


                }
            }

        }, 0, 8);//the quickest handle time is 8ms
    }

    public void stop() {
        timer.cancel();
    }

    public void add(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public int getBatchLimit() {
        return batchLimit;
    }

    public void setBatchLimit(int batchLimit) {
        this.batchLimit = batchLimit;
    }
}
