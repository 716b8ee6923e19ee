/*
 * Extends the standard policy, reporting 1.2.804.2.1.1.1.2.2 as the obligatory policy and refusing
 * every CRL bypass.
 */
package ua.minevan.DsLib;

@SuppressWarnings("unused")
public class UkraineQcPolicy extends UkraineStdPolicy {
	@Override
	public String getObligePolicy() {
		return "1.2.804.2.1.1.1.2.2";
	}

	@Override
	public boolean allowBypassCrl(Certificate cer, int errCode) {
		return false;
	}
}
