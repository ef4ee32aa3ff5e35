package sample

data class Order(val id: String, val items: List<Item>, val coupon: String?)

data class Item(val name: String, val price: Double, val quantity: Int)

/**
 * The empty body of total holds the caret, which is where the example triggers.
 */
class Checkout {
  /** The order's total: items times quantities, 10% off with the coupon "SAVE10", never below zero. */
  fun total(order: Order): Double {
    <caret>
  }
}
