/*
 * Runs cache tasks on a shared thread pool whose queue orders waiting work by resource type. exec
 * hands a CacheFutureTask to the executor. RunnableComparator looks up each task's type in
 * sTypeMap, so api requests leave the queue before raw, image and unknown ones.
 */
package com.android.apktouch.cache;

import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager{
	
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXI_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 10;
	
    /**
     * Names workers "CacheTask #1", "CacheTask #2" and so on.
     */
    static class DefaultThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "CacheTask #" + mCount.getAndIncrement());
        }
    }
    
    static class RunnableComparator implements Comparator<Runnable> {
        public int compare(Runnable lhs, Runnable rhs) {
            if (lhs instanceof CacheFutureTask && rhs instanceof CacheFutureTask) {
            	final DownloadTask lhsTask = ((CacheFutureTask) lhs).getTask();
            	final DownloadTask rhsTask = ((CacheFutureTask) rhs).getTask();
            	// A lower value dequeues first, and ties have no guaranteed order. Other runnables
            	// compare equal.
            	return sTypeMap.get(lhsTask.mTaskInfo.mType) - sTypeMap.get(rhsTask.mTaskInfo.mType);
            }
            return 0;
        }
    }
    
    static final HashMap<ResType, Integer> sTypeMap = new HashMap<ResType, Integer>();
    static {
    	sTypeMap.put(ResType.api, 0);
    	sTypeMap.put(ResType.raw, 1);
    	sTypeMap.put(ResType.image, 2);
    	sTypeMap.put(ResType.unknow, 3);
    	// Gives a task with a null type the same rank as api, so the lookup never returns null for
    	// unboxing.
    	sTypeMap.put(null, 0);
    }
    
    private static final Comparator<Runnable> sComparator = new RunnableComparator();
    
    /**
     * Because this queue is unbounded, the executor adds no threads beyond CORE_POOL_SIZE, and
     * extra tasks wait in priority order.
     */
    private static final BlockingQueue<Runnable> sWorkQueue =
            new PriorityBlockingQueue<Runnable>(10, sComparator);

    private static final ThreadFactory sThreadFactory = new DefaultThreadFactory();

    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
    		MAXI_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

    static void exec(CacheFutureTask cacheTask) {
    	sExecutor.execute(cacheTask);
    }
}
