/**
 * The objects a response handler script sees (HttpClientResponseHandler defines them before the script runs).
 */

/**
 * The HTTP client session.
 */
var client = {
  /**
   * Values kept between requests.
   */
  global: {
    /**
     * @param {string} name
     * @param {string} value
     */
    set: function (name, value) {},
    /**
     * @param {string} name
     * @return {string}
     */
    get: function (name) {},
    /**
     * @param {string} name
     */
    clear: function (name) {},
    clearAll: function () {}
  }
};

/**
 * The response the handler runs on.
 */
var response = {
  /** The body: an object for JSON content, else its text. */
  body: " ",
  /** @type {number} */
  status: 200,
  /** The response headers. */
  headers: {},
  /** The content type. */
  contentType: {}
};
