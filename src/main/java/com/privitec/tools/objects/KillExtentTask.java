package com.privitec.tools.objects;

import com.privitec.ObjectManager;

/**
 * Ant task that kills the extent of each class of a classes element.
 */
public class KillExtentTask extends ClassIterationTask {

	protected void performOneAction(ObjectManager manager, Class c, Object namedEntity) throws Exception {
		manager.extentManager().killExtent(c);
	}
}
