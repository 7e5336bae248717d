/*
 * Tree node whose children list is persisted, with parent restored from that list through
 * @JoinedFrom and siblings kept only in memory. Both addChild and _addChild keep each child's
 * sibling list in step with the parent's children. addChild also sets the parent, while _addChild,
 * named by @AddMethod, leaves the parent to the join. doString renders the subtree two spaces
 * deeper per level, so whole trees can be compared as strings.
 */
package test.ca.pelvirex.repository.join;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.JoinedFrom;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class TestNode {

	private String name;

	@JoinedFrom("children")
	@XMLIgnore
	private TestNode parent;
	
	private final transient List<TestNode> siblings = new ArrayList<TestNode>();

	@AddMethod("_addChild")
	private final List<TestNode> children = new ArrayList<TestNode>();

	protected TestNode() { }

	public TestNode(String name) {
		this.name = name;
	}

	public TestNode addChild(String name) {
		TestNode child = new TestNode(name);
		child.parent = this;
		// Siblings stay symmetric: with child-1 already present, adding child-2 gives child-2 the
		// list [child-1] and appends child-2 to child-1's list.
		child.siblings.addAll(this.children);
		for (TestNode curr:this.children){
			curr.siblings.add(child);
		}
		this.children.add(child);
		return child;
	}
	
	@SuppressWarnings("unused")
	protected void _addChild(TestNode child){
		child.siblings.addAll(this.children);
		for (TestNode curr:this.children){
			curr.siblings.add(child);
		}
		this.children.add(child);
	}

	public TestNode getParent() {
		return parent;
	}

	public List<TestNode> getSiblings() {
		return siblings;
	}
	
	public String doString(){
		return doString(0);
	}
	private String doString(int indent){
		// For example, child-2 at indent 2 prints "  child-2 parent: root siblings: [child-1]",
		// then its own children at indent 4.
		String msg = TextUtil.repeat(" ", indent) + name; 
		if (parent != null) { msg += " parent: "+parent.name; }
		if (!siblings.isEmpty()){
			String sibStr = "";
			for (TestNode curr : siblings) {
				if (sibStr.length() > 0) sibStr += ",";
				sibStr += curr.name;
			}
			msg += " siblings: ["+sibStr+"]";
		}
		if (!children.isEmpty()){
			msg += "\n";
			String cm = "";
			for (TestNode child : children) {
				if (cm.length() > 0) cm += "\n";
				cm += child.doString(indent+2);
			}
			msg += cm;
		}
		return msg;
	}

	public String getName() {
		return name;
	}

	public List<TestNode> getChildren() {
		return children;
	}

}
