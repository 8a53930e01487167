/*
 * Callback pair telling a caller whether a background task succeeded.
 */
package nl.raltedor.wego.activities.listeners;

public interface TaskCompletedListener
{
	void completedSuccesfully();

	void completedUnsuccesfully();
}
