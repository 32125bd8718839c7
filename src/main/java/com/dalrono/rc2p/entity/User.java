/*
 * Mutable holder of one member's login name, email, telephone and date, all kept as unchecked
 * strings; MembersService.getUserByLoginName returns one.
 */
package com.dalrono.rc2p.entity;

public class User {
	private String loginName;
	private String email;
	private String telephone;
	private String date;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
