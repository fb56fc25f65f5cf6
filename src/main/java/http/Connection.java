package http;

/**
 * A {@link Connection} holds a set of headers, a URL, and a content
 * document tree represented by a {@link Element2} instance.
 *
 */
public interface Connection {

  /**
   * Retrieve the {@link Element2} instance for this {@link Connection}.
   *
   * @return the node
   */
  public Element2 getNode();

  /**
   * Retrieve the status from this {@link Connection}.
   *
   * @return the status code
   */
  public int getStatusCode();

  /**
   * Retrieve the method assigned to this {@link Connection}.
   *
   * @return the method
   */
  public String getMethod();

  /**
   * Retrieve the path from this {@link Connection}.
   *
   * @return the path
   */
  public String getPath();

  /**
   * Retrieve all header values from this {@link Connection}.
   *
   * @param headerName Header name to search for
   * @return the header values
   */
  public String[] getHeaderValues(String headerName);

  /**
   * Retrieve this {@link Connection} instance's URL.
   *
   * @return URL for this connection instance.
   */
  public String getUrl();

  /**
   * Retrieve the host of this {@link Connection} instance.
   *
   * @return the host
   */
  public String getHost();

  /**
   * Set the node for this {@link Connection} instance.
   *
   * @param node the node for this {@link Connection} instance
   */
  public void setNode(Element2 node);

  /**
   * Add the specified header to the {@link Connection}.
   *
   * @param header  Header name
   * @param payload Header value
   */
  public void addHeader(String header, String payload);

  /**
   * Overwrite the specified header with payload.
   *
   * @param header  Header name
   * @param payload Header value
   */
  public void setHeader(String header, String payload);
}
