/*
 * Keeps an ordered list of chosen items without duplicates: select adds only when the item is
 * absent, unselect removes it only when present, and toggle flips membership, so isSelect and
 * hasSelection reflect the latest calls.
 */
package org.ixnozo.question.model;

import java.util.ArrayList;
import java.util.List;

public class Selection<T> {
	
	private List<T> selection = new ArrayList<T>();
	
	public void select(T target){
		if (!selection.contains(target)){
			selection.add(target);
		}
	}
	
	public void unselect(T target){
		if (selection.contains(target)){
			selection.remove(target);
		}
	}
	
	public void toggle(T target){
		if (selection.contains(target)){
			unselect(target);
		}else{
			select(target);
		}
	}
	
	public boolean isSelect(T target){
		return selection.contains(target);
	}
	
	public boolean hasSelection(){
		return !selection.isEmpty();
	}
	/**
	 * Returns the live list rather than a copy, so callers see later changes and can alter the
	 * selection directly.
	 */
	public List<T> getSelection() {
		return selection;
	}
	
	public void clear(){
		selection.clear();
	}

}
