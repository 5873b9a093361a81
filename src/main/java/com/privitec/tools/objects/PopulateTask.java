package com.privitec.tools.objects;

import com.privitec.ObjectManager;

import java.util.ArrayList;

/**
 * Ant task that collects the classes of a classes element and populates them together, so that
 * the extent manager can weigh referenced classes against each other.
 */
public class PopulateTask extends ClassIterationTask {
	private ArrayList mToPopulate = new ArrayList();
	private int mNumRootInstances = 10;
	private int mCorrelationFactor = 1;

	protected void performOneAction(ObjectManager manager, Class c, Object namedEntity) throws Exception {
		mToPopulate.add(c);
	}

	protected void postAction(ObjectManager manager) throws Exception {
		log("Populated: " + manager.extentManager().populate(mToPopulate, mNumRootInstances, mCorrelationFactor));
	}

	public void setNumRootInstances(int numRootInstances) {
		mNumRootInstances = numRootInstances;
	}

	public void setCorrelationFactor(int correlationFactor) {
		mCorrelationFactor = correlationFactor;
	}
}
