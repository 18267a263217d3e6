package com.galsanor.profile;

import com.galsanor.R;

/**
 * Edits the phone number passed in the Profile bundle: the EditAddress screen over the phone field.
 * Leaving with a change saves it; the result tells Profile through needsUpdate whether to reload.
 */
public class EditPhone extends EditAddress {

	public EditPhone() {
		keys = new String[] { "phone" };
		fieldIds = new int[] { R.id.editPhone };
		layout = R.layout.profile_editphone;
	}
}
