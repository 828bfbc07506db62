package com.payu.ui.view.activities

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.QuickOptionsAdapter
import com.payu.ui.viewmodel.CardPaymentViewModel
import com.payu.ui.viewmodel.ViewModelFactory

/**
 * The checkout's host: the amount bar on top and, below it, the first screen (the fetched options)
 * or the screen opened from it. Each screen goes on the back stack; back returns to the one before.
 */
class CheckoutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payu_activity_checkout)
        // The view model is scoped to this activity, so the same instance outlives rotation.
        val viewModel = ViewModelProvider(this, ViewModelFactory(application, HashMap()))
            .get(CardPaymentViewModel::class.java)

        val options = findViewById<RecyclerView>(R.id.rvPaymentOptions)
        options.layoutManager = LinearLayoutManager(this)
        // Without checkout options the list gets no adapter and stays empty.
        SdkUiInitializer.apiLayer?.checkoutOptions?.let { options.adapter = QuickOptionsAdapter(it, viewModel::onPaymentOptionClicked) }
        viewModel.closeEvent.observe(this) { finish() }
        // The first screen shows while no other screen is open.
        supportFragmentManager.addOnBackStackChangedListener {
            options.visibility = if (supportFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
        }

        val title = findViewById<TextView>(R.id.tvCheckoutTitle)
        val payable = findViewById<TextView>(R.id.tvPayableAmount)
        val original = findViewById<TextView>(R.id.tvOriginalAmount)
        // The strike-through is set once here; the original amount shows only while one is posted.
        original.paintFlags = original.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        viewModel.title.observe(this) { title.text = it }
        viewModel.payableAmount.observe(this) { payable.text = it }
        viewModel.originalAmount.observe(this) {
            original.text = it
            original.visibility = if (it == null) View.GONE else View.VISIBLE
        }
        viewModel.fragmentEvent.observe(this) { event ->
            event ?: return@observe
            // The tag is also the back stack name, so back pops to the screen before.
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, event.first, event.second)
                .addToBackStack(event.second).commit()
        }
    }
}
