/*
 * Text input dialog with no parent shell, an empty initial value and no validator, whose field
 * masks typed characters.
 */
package cern.fesa.plugin.launch.ui;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;

public class PasswordDialog extends InputDialog {
	
	public PasswordDialog(final String dialogTitle,final String dialogMessage) {
		super(null, dialogTitle, dialogMessage, "", null);
	}
	
	@Override
	protected int getInputTextStyle() {
		return super.getInputTextStyle() | SWT.PASSWORD;
	}
}
