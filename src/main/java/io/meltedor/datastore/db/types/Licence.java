package io.meltedor.datastore.db.types;

/**
 * A licence as the licence server answers it (JSON), with the status the check gives it
 */
public class Licence {

	private String licenceId;
	private String status;
	private String owner;
	private String endDate;

	public String getLicenceId() {
		return licenceId;
	}

	public void setLicenceId(String licenceId) {
		this.licenceId = licenceId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
