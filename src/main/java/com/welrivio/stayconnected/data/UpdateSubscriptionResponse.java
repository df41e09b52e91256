/*
 * Holds the result of a subscription update: a response string plus counts of schools and topics
 * added and removed. equals and hashCode cover the same five fields. Two responses are therefore
 * equal exactly when every count and the string match, and equal responses always hash alike.
 */
package com.welrivio.stayconnected.data;

import java.io.Serializable;

public class UpdateSubscriptionResponse implements Serializable {

	private static final long serialVersionUID = -6211748365864524469L;

    private String		Response;		
    private int			AddedSchools;
    private int			AddedTopics;
    private int			RemovedSchools;
    private int			RemovedTopics;

    public String getResponse() {
        return Response;
    }

    public void setResponse(String response) {
        this.Response = response;
    }

    public int getAddedSchools() {
        return AddedSchools;
    }

	public void setAddedSchools(int addedSchools) {
		AddedSchools = addedSchools;
	}

	public int getAddedTopics() {
		return AddedTopics;
	}

	public void setAddedTopics(int addedTopics) {
		AddedTopics = addedTopics;
	}

	public int getRemovedSchools() {
		return RemovedSchools;
	}

	public void setRemovedSchools(int removedSchools) {
		RemovedSchools = removedSchools;
	}

	public int getRemovedTopics() {
		return RemovedTopics;
	}

	public void setRemovedTopics(int removedTopics) {
		RemovedTopics = removedTopics;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		UpdateSubscriptionResponse that = (UpdateSubscriptionResponse) o;

		if (AddedSchools != that.AddedSchools)
			return false;
		if (AddedTopics != that.AddedTopics)
			return false;
		if (RemovedSchools != that.RemovedSchools)
			return false;
		if (RemovedTopics != that.RemovedTopics)
			return false;
		// Response is the only field that may be null, and two null responses count as equal.
		return Response != null ? Response.equals(that.Response) : that.Response == null;

	}

	@Override
	public int hashCode() {
		// A null response hashes as 0; with counts 1, 0, 0, 0 the running result goes 1, 31, 961,
		// then 29791.
		int result = Response != null ? Response.hashCode() : 0;
		result = 31 * result + AddedSchools;
		result = 31 * result + AddedTopics;
		result = 31 * result + RemovedSchools;
		result = 31 * result + RemovedTopics;
		return result;
	}
}
