/*
 * Stand-in for Eclipse CDT's C model, which Maven Central does not serve: a C project known by its name.
 */
package org.eclipse.cdt.core.model;

public interface ICProject {

	String getElementName();
}
