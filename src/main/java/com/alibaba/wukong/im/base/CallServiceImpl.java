/*
 * Holds a Dagger-injected IMContext and has no other members.
 */
package com.alibaba.wukong.im.base;

import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;

public class CallServiceImpl {
    @Inject
    protected IMContext mImContext;
}
