package io.meltedor.rest.model;

/**
 * The outcome of an operation: success, a message and the id of what it made
 */
public class Result {

	private boolean success;
	private String message;
	private String dataId;

	/**
	 * With this constructor, message and dataId stay null.
	 */
	public Result(boolean success) {
		this.success = success;
	}

	/**
	 * dataId stays null until setDataId is called.
	 */
	public Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
}
