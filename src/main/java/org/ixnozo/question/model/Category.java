/*
 * Maps subject categories to their display descriptions and back; fromDescription scans values()
 * with a null-safe compare and returns null when no description matches, including for null input.
 */
package org.ixnozo.question.model;

import org.apache.commons.lang.StringUtils;

public enum Category {
	SHUXUE("数学"),YINGYU("英语"),YUWEN("语文"),WULI("物理"),HUAXUE("化学")
	;

	private Category(String description) {
		this.description = description;
	}
	private String description;
	
	public String getDescription() {
		return description;
	}
	
	public static Category fromDescription(String description){
		for (Category category:values()){
			if (StringUtils.equals(description, category.getDescription())){
				return category;
			}
		}
		return null;
	}
	
}
