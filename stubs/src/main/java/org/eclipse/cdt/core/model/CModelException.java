/*
 * Stand-in for Eclipse CDT's C model, which Maven Central does not serve.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class CModelException extends CoreException {

	private static final long serialVersionUID = 1L;

	public CModelException(IStatus status) {
		super(status);
	}
}
