/*
 * Builds a four-level TestNode tree, stores it through Repo.update on the root, and checks that
 * reading it back rebuilds the same structure. Equality is judged on doString output, so names,
 * parents, sibling order and child order must all match. A second query for child-2-1 checks its
 * joined parent and its first child.
 */
package test.ca.pelvirex.repository.join;

import ca.pelvirex.java.test.UnitTest;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.xml.io.ClassTransformer;

import org.junit.Test;

public class TightJoinTest extends UnitTest implements Runnable {

	@Test
	public void testTightJoin() throws Exception {
		Repo.run(this);
	}

	@Override
	public void run() {

		testSection("Tight JoinedFrom's");

		// Clearing old TestNode rows keeps the name queries below from matching nodes left by
		// earlier runs.
		Repo.removeAll(TestNode.class);

		TestNode rootNode = new TestNode("root");
		rootNode.addChild("child-1");
		TestNode c_2 = rootNode.addChild("child-2");
		TestNode c_2_1 = c_2.addChild("child-2-1");
		c_2_1.addChild("child-2-1-1");
		c_2.addChild("child-2-2");
		c_2.addChild("child-2-3");

		// Captured before the update, so the comparison is against the tree as it was built in
		// memory.
		String wasTree = rootNode.doString();
		System.out.println("Before update:\n"+wasTree);
		Repo.update(rootNode);
		
		try {
			rootNode = JSQLQuery.getObjectByFieldQuery(TestNode.class, "name", "root").getObject();
			String isTree = rootNode.doString();
			test("Reconstructed",
				isTree.equals(wasTree));
			if (!isTree.equals(wasTree)){
				System.out.println(wasTree +"\n!=\n"+ isTree);
			}
			System.out.println(new ClassTransformer(rootNode).toString());
		} catch (NoSuchObjectException e) {
			e.printStackTrace();
		}
		
		try {
			TestNode aNode = JSQLQuery.getObjectByFieldQuery(TestNode.class, "name", "child-2-1").getObject();
			test("Fetched parent",
				aNode.getParent().getName().equals("child-2"));
			test("Fetched child",
					aNode.getChildren().get(0).getName().equals("child-2-1-1"));
		} catch (NoSuchObjectException e) {
			e.printStackTrace();
		}

		testsFinish();
	}

}
