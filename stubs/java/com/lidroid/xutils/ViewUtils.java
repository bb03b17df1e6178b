// Stand-in for xUtils 2's ViewUtils: fills @ViewInject fields and binds @OnClick methods of an Activity.
package com.lidroid.xutils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ViewUtils {

	/** 注入控件与点击事件；布局中没有的id不处理 */
	public static void inject(final Activity activity) {
		// Only @ViewInject fields and @OnClick methods are handled in this stub, where xUtils 2
		// also handles its other event annotations, such as long clicks and item clicks, and
		// resource annotations.
		for (Class<?> c = activity.getClass(); c != null
				&& !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = activity.findViewById(inject.value());
				if (view == null) {
					continue;
				}
				field.setAccessible(true);
				try {
					field.set(Modifier.isStatic(field.getModifiers()) ? null : activity, view);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				OnClick click = method.getAnnotation(OnClick.class);
				if (click == null) {
					continue;
				}
				method.setAccessible(true);
				for (int id : click.value()) {
					View view = activity.findViewById(id);
					if (view == null) {
						continue;
					}
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								method.invoke(activity, v);
							} catch (InvocationTargetException e) {
								if (e.getCause() instanceof RuntimeException) {
									throw (RuntimeException) e.getCause();
								}
								throw new RuntimeException(e.getCause());
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
						}
					});
				}
			}
		}
	}
}
