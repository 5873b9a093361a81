package com.privitec.tools.objects;

import static org.junit.Assert.assertEquals;

import com.privitec.tools.objects.ant.AntScriptWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.ComponentHelper;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;
import org.junit.Test;

public class AntTasksTest {

	@Test
	public void everyTaskOfTheWrittenBuildFileResolvesAndTakesItsAttributes() throws Exception {
		File file = File.createTempFile("build", ".xml");
		file.deleteOnExit();
		AntScriptWriter writer = new AntScriptWriter(file.getPath());
		writer.writeProjectFileHeader("demo");
		writer.writeCacheDBPath(new File(KillExtentTask.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		writer.writeProjectOutPath("classes");
		writer.writeSetupTarget();
		writer.writeConnectionTarget("localhost", "1972", "USER", "_SYSTEM", "SYS", null);
		writer.writeClasses(Arrays.asList(new String[] {"demo.Person"}));
		writer.writeBuildSchemaTarget(false, false, true, null, null, null);
		writer.writeKillExtentTarget();
		writer.writeDeleteSchemaTarget();
		writer.writePopulateTarget(5, 2);
		writer.writeRefactorTarget(Arrays.asList(new String[] {
				AntScriptWriter.createRenamePropertyTag("demo.Person", "name", "fullName"),
				AntScriptWriter.createPushDownTag("demo.Person", "a,b", "demo.Emp"),
				AntScriptWriter.createPullUpTag("demo.Emp", "a", "demo.Person", true),
				AntScriptWriter.createExtractSuperTag("demo.Person", "demo.Base", false)}), null);
		writer.closeProject();

		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, file);
		project.executeTargets(new Vector(Arrays.asList(new String[] {"setup", "setconnection", "setclasses"})));

		// Each task is built and given its attributes and children, but not executed.
		String[] targets = {"buildschema", "killExtent", "deleteSchema", "populate", "refactor"};
		List found = new ArrayList();
		for (int i = 0; i < targets.length; i++) {
			Task[] tasks = ((org.apache.tools.ant.Target) project.getTargets().get(targets[i])).getTasks();
			for (int j = 0; j < tasks.length; j++) {
				UnknownElement ue = (UnknownElement) tasks[j];
				Class c = ComponentHelper.getComponentHelper(project).getComponentClass(ue.getTaskType());
				ue.maybeConfigure();
				assertEquals(c, ue.getRealThing().getClass());
				found.add(c.getSimpleName());
			}
		}
		assertEquals(Arrays.asList(new String[] {"SchemaBuilderTask", "KillExtentTask", "DeleteTask", "PopulateTask",
				"RenameTask", "PushDownTask", "PullUpTask", "ExtractSuperTask"}), found);
	}
}
