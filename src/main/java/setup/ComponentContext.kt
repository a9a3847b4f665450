package setup

/** The values a component is built from, by index. */
class ComponentContext(values: List<Any?>) : List<Any?> by values
