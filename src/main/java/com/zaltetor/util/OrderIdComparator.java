/*
 * Sorts TrainQuery objects by order id parsed as a decimal int, largest first; a non-numeric id
 * throws NumberFormatException.
 */
package com.zaltetor.util;

import com.zaltetor.model.TrainQuery;

import java.util.Comparator;

class OrderIdComparator implements Comparator
{

 @Override
 public int compare(Object o1, Object o2)
 {
  return compareOrderIds((TrainQuery)o1, (TrainQuery)o2);
 }

public int compareOrderIds(TrainQuery q1, TrainQuery q2)
{
	 int orderId1 = Integer.parseInt(q1.getOrderId(),10);
	 int orderId2 = Integer.parseInt(q2.getOrderId(),10);
	 // The second id minus the first gives descending order: for ids "12" and "30" this returns
	 // 18, so "30" sorts first.
	 return orderId2-orderId1;
}

}
