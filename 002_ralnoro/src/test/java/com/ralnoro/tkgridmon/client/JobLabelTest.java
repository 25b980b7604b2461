package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.junit.Test;

/**
 * JobWindow tests a label's ranks for null and then reads the first rank, so ranks stay null until
 * the first updateRanks and are never an empty list; the rank window holds one tile per rank.
 */
public class JobLabelTest {

	static ArrayList<TKGridMonProcess> ranks(int n) {
		ArrayList<TKGridMonProcess> list = new ArrayList<TKGridMonProcess>();
		for (int i = 0; i < n; i++) {
			TKGridMonProcess p = new TKGridMonProcess("alice: run1");
			p.setHostName("node0" + i);
			p.setRank(i);
			p.setPid(100 + i);
			p.setCpus(4);
			list.add(p);
		}
		return list;
	}

	@Test
	public void ranksAreNullUntilTheFirstUpdateAndNeverEmpty() {
		jobLabel label = new jobLabel("alice: run1 5000");
		assertNull(label.ranks);
		label.updateRanks(new ArrayList<TKGridMonProcess>());
		assertNull(label.ranks);

		ArrayList<TKGridMonProcess> two = ranks(2);
		label.updateRanks(two);
		assertSame(two, label.ranks);
		assertEquals(2, label.rankPane.getComponentCount());

		label.updateRanks(new ArrayList<TKGridMonProcess>());
		assertSame(two, label.ranks);

		label.updateRanks(ranks(1));
		assertEquals(1, label.rankPane.getComponentCount());
	}
}
