package com.alibaba.wukong.im.base;

import image.UserSession;

import javax.inject.Inject;

public class CallServiceImpl {
    /**
     * Set only through injection. It stays null on an instance created with new.
     */
    @Inject
    protected UserSession mImContext;
}
