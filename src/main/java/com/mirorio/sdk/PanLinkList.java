package com.mirorio.sdk;

/**
 * The links (signed-in devices) of an account, as JSONMapper fills them from JSON.
 */
public class PanLinkList {
	private Link[] links;

	public Link[] getLinks() {
		return links;
	}

	public void setLinks(Link[] links) {
		this.links = links;
	}

	/**
	 * One linked client (device) of the account.
	 */
	public static class Link {
		private String link_id;
		private String name;
		private String device;

		public String getLink_id() {
			return link_id;
		}

		public void setLink_id(String link_id) {
			this.link_id = link_id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDevice() {
			return device;
		}

		public void setDevice(String device) {
			this.device = device;
		}
	}
}
