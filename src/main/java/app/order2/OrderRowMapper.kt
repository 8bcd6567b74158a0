/*
 * Adds display keys to each row in place: 名称 and 单位名称 copy the columns named by headers 3 and 5,
 * and 金额 is the formatted product of the columns named by headers 10 and 9.
 */
package app.order2

import app.order.DataResult as OrderResult
import app.order3.AppUtil

object OrderRowMapper : (OrderResult) -> OrderResult {

    override fun invoke(input: OrderResult): OrderResult {

        input.headers.let {keyword->
            input.rows.forEach { map ->
                map["名称"]=map[keyword[3]].orEmpty()
                map["单位名称"]=map[keyword[5]].orEmpty()
                val amount=AppUtil.formatString(AppUtil.parse(map[keyword[10]]).multiply(AppUtil.parse(map[keyword[9]])))
                map["金额"]=amount
            }

        }
        return input
    }
}
