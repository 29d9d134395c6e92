/*
 * A contract that tests FilterTarget values and builds a FilterResult from a request.
 */
package unnamed;

public interface RequestFilter {

  public boolean accepts(FilterTarget url);

  public boolean rejects(FilterTarget url);

  public FilterResult createHandler(FilterRequest request);
}
