/*
 * Invoked by an import task once its import finishes, whether it succeeded or failed.
 */
package com.telrovia.util;

public interface ImportCallback {
	void onImportFinished();
}
