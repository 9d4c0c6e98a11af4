/*
 * Stand-in for Eclipse CDT's C model, which Maven Central does not serve: every open project of the workspace counts
 * as a C project.
 */
package org.eclipse.cdt.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class CoreModel {

	private static final CoreModel DEFAULT = new CoreModel();

	/**
	 * A project of the workspace, equal to another for the same project
	 */
	private record CProject(IProject project) implements ICProject {

		@Override
		public String getElementName() {
			return project.getName();
		}
	}

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public ICModel getCModel() {
		return new ICModel() {

			@Override
			public ICProject[] getCProjects() throws CModelException {
				List<ICProject> projects = new ArrayList<ICProject>();
				for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
					if (project.isOpen()) {
						projects.add(new CProject(project));
					}
				}
				return projects.toArray(new ICProject[projects.size()]);
			}

			@Override
			public ICProject getCProject(String name) {
				return new CProject(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
			}
		};
	}
}
