package com.privitec.tools.objects;

import com.privitec.ObjectManager;

/**
 * Ant task that deletes the server class definition of each class of a classes element.
 */
public class DeleteTask extends ClassIterationTask {

	protected void performOneAction(ObjectManager manager, Class c, Object namedEntity) throws Exception {
		manager.extentManager().deleteClassDefinition(c);
	}
}
