/*
 * Pairs a Train with a sort type, so a list of these wrappers can be ordered by a Comparable-based
 * sort such as Collections.sort. compareTo hands off to compareByField, which switches on this
 * object's sortType only and compares one key of the two trains.
 */
package com.zaltetor.model;

public class TrainComparator implements Comparable {
	private Train train;

	private Integer sortType;

	@Override
	public int compareTo(Object o) {
		// Casts the argument, so comparing with anything other than a TrainComparator throws
		// ClassCastException.
		return this.compareByField((TrainComparator) o);
	}

	public TrainComparator(Integer sortType, Train train) {
		this.sortType = sortType;
		this.train = train;
	}

	// odd sort types order ascending, even ones descending
	public int compareByField(TrainComparator o) {
		int result = -1;
		// sortType is unboxed here, so a null sortType throws NullPointerException.
		switch (this.sortType) {
		// Example: with sortType 1 and sFromTime values 480 and 600, this returns -1 and the 480
		// train sorts first. With sortType 2, the same pair returns 1.
		case 1:
			if (train.getSFromTime() > o.getTrain().getSFromTime()) {
				return 1;
			} else if (train.getSFromTime() < o.getTrain().getSFromTime()) {
				return -1;
			} else {
				return 0;
			}
		case 2:
			if (train.getSFromTime() > o.getTrain().getSFromTime()) {
				return -1;
			} else if (train.getSFromTime() < o.getTrain().getSFromTime()) {
				return 1;
			} else {
				return 0;
			}
		case 3:
			if (train.getSToTime() > o.getTrain().getSToTime()) {
				return 1;
			} else if (train.getSToTime() < o.getTrain().getSToTime()) {
				return -1;
			} else {
				return 0;
			}
		case 4:
			if (train.getSToTime() > o.getTrain().getSToTime()) {
				return -1;
			} else if (train.getSToTime() < o.getTrain().getSToTime()) {
				return 1;
			} else {
				return 0;
			}
		case 5:
			if (train.getTotalPrice() > o.getTrain().getTotalPrice()) {
				return 1;
			} else if (train.getTotalPrice() < o.getTrain().getTotalPrice()) {
				return -1;
			} else {
				return 0;
			}
		case 6:
			if (train.getTotalPrice() > o.getTrain().getTotalPrice()) {
				return -1;
			} else if (train.getTotalPrice() < o.getTrain().getTotalPrice()) {
				return 1;
			} else {
				return 0;
			}
		case 7:
			if (train.getSpanMinute() > o.getTrain().getSpanMinute()) {
				return 1;
			} else if (train.getSpanMinute() < o.getTrain().getSpanMinute()) {
				return -1;
			} else {
				return 0;
			}
		case 8:
			if (train.getSpanMinute() > o.getTrain().getSpanMinute()) {
				return -1;
			} else if (train.getSpanMinute() < o.getTrain().getSpanMinute()) {
				return 1;
			} else {
				return 0;
			}

		// Any sortType outside 1 to 8 falls through and returns -1 for every pair, even a train
		// compared with itself.
		default:
			break;
		}
		return result;
	}

	public Train getTrain() {
		return train;
	}

}
