/*
 * Closes any Closeable without throwing: null is ignored, and an IOException from close is printed
 * and sent to DefalutLogger's error output.
 */
package com.zenbeno.androidcore.io;

import com.zenbeno.androidcore.log.DefalutLogger;

import java.io.Closeable;
import java.io.IOException;

/**
 * 流操作工具类
 */
public class IOUtil {
	
	/**
	 * 关闭流，关闭失败时记录错误日志
	 *
	 * @param stream 需要关闭的流，可为空
	 */
	public static void closeStream(Closeable stream){
		if (stream == null) {
			return;
		}
		
		try {
			stream.close();
		}catch (IOException e) {
			e.printStackTrace();
			DefalutLogger.getInstance().OnError("关闭流异常："+e.getMessage());
		}	
	}
}
