/*
 * Holds one contact's id, raw id, name, number, brand flag and a growing list of data ids; callers
 * set fields one at a time after the no-argument constructor.
 */
package com.dralario.brand;

import java.util.ArrayList;

public class MyContact {
	
	private int 	_id;
	private int 	_rawId;
	private String 	_name;
	private String 	_number;
	private boolean _brand;
	private ArrayList<Integer> _dataIds;
	
	public MyContact() {
		_id = 0;
		_rawId = 0;
		_name = null;
		_number = null;
		_brand = false;
		
		if (_dataIds == null) {
			_dataIds = new ArrayList<Integer>();
		}
	}
	
	/**
	 * Returns a copy, so changes the caller makes don't reach the stored ids.
	 */
	public ArrayList<Integer> getDataIds() {
		ArrayList<Integer> Ids = new ArrayList<Integer>(_dataIds);
		return Ids;
	}
	
	/**
	 * Appends without checking for duplicates; an id added twice appears twice.
	 */
	public void setDataId(Integer dataId) {
		if (_dataIds == null) {
			_dataIds = new ArrayList<Integer>();
		}
		_dataIds.add(dataId);
	}

	/**
	 * E.g. the id 0 left by the constructor gives "0".
	 */
	public String getIdAsString() {
		return String.valueOf(_id);
	}
	
	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public int getRawId() {
		return _rawId;
	}

	public void setRawId(int rawId) {
		_rawId = rawId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getNumber() {
		return _number;
	}

	public void setNumber(String number) {
		_number = number;
	}
	
	public boolean isBrand() {
		return _brand;
	}

	public void setBrand(boolean brand) {
		_brand = brand;
	}
	
}
