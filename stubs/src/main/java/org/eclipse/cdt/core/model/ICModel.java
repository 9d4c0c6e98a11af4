/*
 * Stand-in for Eclipse CDT's C model, which Maven Central does not serve: the workspace's projects.
 */
package org.eclipse.cdt.core.model;

public interface ICModel {

	ICProject[] getCProjects() throws CModelException;

	ICProject getCProject(String name);
}
