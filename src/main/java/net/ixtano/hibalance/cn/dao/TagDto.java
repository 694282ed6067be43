/*
 * Plain data holder for one tag; its setters do no checks. The three constructors build an empty
 * bean, an id-and-name reference that a record points at, and a new tag that has its flags and
 * keywords but no id.
 */
package net.ixtano.hibalance.cn.dao;

/**
 * 标签. The flags are 1 (set) or 0; sum is the month total that querySumByTag fills in.
 */
public class TagDto {

	private long id;
	private String tagName;
	private int isInput;
	private int isOutput;
	private int isBudget;
	private String keywords;
	private double sum;

	public TagDto() {
	}

	/**
	 * Flags, keywords and sum stay at 0 or null. Screens builds new TagDto(0, null) to mean a
	 * record with no tag.
	 */
	public TagDto(long id, String tagName) {
		this.id = id;
		this.tagName = tagName;
	}

	/**
	 * The id is left at 0 here; only the name, the three flags and the keywords are set.
	 */
	public TagDto(String tagName, int isInput, int isOutput, int isBudget, String keywords) {
		this.tagName = tagName;
		this.isInput = isInput;
		this.isOutput = isOutput;
		this.isBudget = isBudget;
		this.keywords = keywords;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public int getIsInput() {
		return isInput;
	}

	public void setIsInput(int isInput) {
		this.isInput = isInput;
	}

	public int getIsOutput() {
		return isOutput;
	}

	public void setIsOutput(int isOutput) {
		this.isOutput = isOutput;
	}

	public int getIsBudget() {
		return isBudget;
	}

	public void setIsBudget(int isBudget) {
		this.isBudget = isBudget;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public double getSum() {
		return sum;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}
}
