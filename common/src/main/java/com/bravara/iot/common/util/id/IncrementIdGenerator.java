/*
 * Hands out sequential ids from one static counter shared by every instance, updated by a
 * compare-and-set retry loop.
 */
package com.bravara.iot.common.util.id;

import java.util.concurrent.atomic.AtomicInteger;

public class IncrementIdGenerator implements IdGenerator {
    private static AtomicInteger index = new AtomicInteger(1);

    /**
     * 获取消息标识
     */
    private static int messageId() {
        for (; ; ) {
            int current = index.get();
            // After Integer.MAX_VALUE is returned the counter wraps, so the next id is 0.
            int next = (current >= Integer.MAX_VALUE ? 0 : current + 1);
            // compare and set
            if (index.compareAndSet(current, next))
                return current;
        }
    }

    @Override
    public Integer nextId() {
        return messageId();
    }
}
