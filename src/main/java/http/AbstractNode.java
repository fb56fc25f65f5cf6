package http;

import java.util.ArrayList;

/**
 * An abstract class providing some generic functionality that can be
 * shared amongst various different implementations of {@link Element2}
 *
 */
public abstract class AbstractNode implements Element2 {

  /**
   * The child items of this node.
   */
  protected ArrayList<Item> children = new ArrayList<Item>();

  /**
   * The connection this node belongs to.
   */
  protected Connection connection;

  /**
   * The name of this node.
   */
  protected String name;

  /**
   * Take an additional child, add it to this node and make this node its parent.
   */
  public void addChild(Item child) {
    children.add(child);
    child.setParent(this);
  }

  /**
   * Retrieve a child element with at a specified index.
   */
  public Item getChild(int index) {
    return children.get(index);
  }

  /**
   * Retrieve this node's name or identifier.
   */
  public String getName() {
    return name;
  }

  /**
   * Count the number of child elements contains within this node.
   */
  public int getChildCount() {
    return children.size();
  }

  /**
   * Return the Connection this node belongs to.
   *
   * @return the connection
   */
  public Connection getConnection() {
    return connection;
  }

  /**
   * Set the Connection this node belongs to.
   *
   * @param connection the connection to set
   */
  public void setConnection(Connection connection) {
    this.connection = connection;
  }
}
