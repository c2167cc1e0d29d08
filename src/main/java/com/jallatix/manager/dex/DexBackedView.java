/*
 * A FrameLayout whose behaviour lives in a class loaded at runtime through AsauClass from a jar
 * path. init stores the context, load picks the class, and instantiate builds the target;
 * invokeMethod then calls the target's methods reflectively. load prefers the external class when
 * the subclass allows it. If that fails, it reports the failure through markExternalFailed and
 * falls back to the core class.
 */
package com.jallatix.manager.dex;

import android.content.Context;
import android.widget.FrameLayout;

import com.jallatix.base.asau.AsauClass;
import com.jallatix.base.log.ErrorLogger;

/**
 * 动态调用Core方法的View
 *
 */
public abstract class DexBackedView extends FrameLayout {

	/**
	 * 外存core加载时的类名
	 */
	protected abstract String getExternalClassPath();
	
	/**
	 * 内存core加载时的类名
	 */
	protected abstract String getCoreClassName();
	
	/**
	 * 是否可以加载外存core
	 */
	protected abstract boolean canUseExternal(Context context);
	
	/**
	 * 标记外存方式无效
	 */
	protected abstract void markExternalFailed(Context context, boolean success);

	protected AsauClass.DexClass dexClass = null;
	protected Object target = null;
	protected Context hostContext = null;

	public DexBackedView(Context context) {
		super(context);
	}

	@Override
	protected void finalize() throws Throwable {

		target = null;

		super.finalize();
	}

	/**
	 * 获得相关类
	 */
	protected void load(Context context, String jarPath) {

		// The class is loaded once per view. Later init calls reuse it but still create a new
		// target.
		if (dexClass != null)
			return;

		if (canUseExternal(context)) {
			try {
				dexClass = AsauClass.getInstance(context, jarPath).getExternalClass(getExternalClassPath());
			} catch (Exception e) {
				ErrorLogger.log(DexBackedView.class,
						e.toString());
				
				markExternalFailed(context, false);

				try {
					dexClass = AsauClass.getInstance(context, jarPath).getCoreClass(getCoreClassName());
				} catch (Exception ex) {
					ErrorLogger.log(DexBackedView.class,
							ex.toString());
				}
			}
		} else {
			try {
				// This path has no fallback; on failure dexClass stays null.
				dexClass = AsauClass.getInstance(context, jarPath).getCoreClass(getCoreClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected final void init(Context context, Class<?>[] types, Object[] values, String jarPath) {
		hostContext = context;
		load(context, jarPath);
		instantiate(types, values);
	}

	/**
	 * 构造实例
	 */
	protected final void instantiate(Class<?>[] types, Object[] values) {

		try {
			// If dexClass is null or construction fails, the exception is caught and target keeps
			// its previous value (initially null).
			target = dexClass.newInstance(types, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected final Object getTarget() {
		return target;
	}
	
	protected final Object invokeMethod(String methodName, Class<?>[] types, Object... args) {

		try {
			// getDeclaredMethod searches only the target's own class, not inherited methods, and
			// setAccessible lets private methods be called. Any failure, including a null target,
			// returns null, which looks the same as a void method's result.
			java.lang.reflect.Method m = target.getClass().getDeclaredMethod(methodName, types);
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
