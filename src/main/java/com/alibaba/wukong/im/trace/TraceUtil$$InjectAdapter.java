/*
 * Supplies TraceUtil objects to the Dagger graph: get builds each one with the no-argument
 * constructor and injects nothing into it.
 */
package com.alibaba.wukong.im.trace;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class TraceUtil$$InjectAdapter
    extends Binding<TraceUtil>
    implements Provider<TraceUtil> {

      public TraceUtil$$InjectAdapter() {
        // The false third argument marks this binding as not a singleton, so each get call returns
        // a new TraceUtil.
        super("com.alibaba.wukong.im.trace.TraceUtil", "members/com.alibaba.wukong.im.trace.TraceUtil", false, TraceUtil.class);
      }

      @Override
      public TraceUtil get() {
        return createTraceUtil();
      }

      public TraceUtil createTraceUtil() {
        TraceUtil result = new TraceUtil();
        return result;
      }
}
