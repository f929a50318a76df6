/*
 * Holds one option's display text and image resource id, set together in the constructor and read
 * back through two getters.
 */
package agc.GCompenents;

public class GCallOptions {

	public String optionValue = null;
	public int imageOption = 0;

	public GCallOptions(String option, int imagemResources) {
		this.optionValue = option;
		this.imageOption = imagemResources;

	}

	public String getOptionValue() {
		return optionValue;
	}

	public int getOptionImageResource() {
		return imageOption;
	}
}
