/*
 * Success handler for API calls with a Unit result that takes no action.
 */
package app.session

object UnitResultNoOp : ApiClient.SuccessHandler<Unit> {

  override suspend fun handleSuccess(r: Unit) {
    Log::class.java
  }
}
