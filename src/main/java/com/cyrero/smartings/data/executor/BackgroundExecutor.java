package com.cyrero.smartings.data.executor;

import java.util.concurrent.Executor;

/**
 * 后台执行器
 */
public interface BackgroundExecutor extends Executor {}
