/*
 * Shows the user's stored profile from the default SharedPreferences and lets the user turn two
 * push-notification topics on or off. onCreate fills the text views from the saved keys, sets each
 * switch from its stored flag, initialises OneSignal and only then attaches the listeners. Each
 * switch change writes "S" or "N" both to the preference and to a OneSignal tag with the same key,
 * so the local value and the tag stay in step.
 */
package selvalor.org.br.dmbrasil;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfilActivity extends AppCompatActivity{

    private Switch notSupremo,notEventos;
    private TextView nomeTextView,dobTextView,paiTextView,maeTextView,tiposangueTextView,sangueTextView,medulaTextView,orgaosTextView;
    private SharedPreferences preferences;
    /**
     * One editor is shared by both listeners, and each change is written with apply(), which saves
     * asynchronously.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        notSupremo = (Switch) findViewById(R.id.notSupremo);
        notEventos = (Switch) findViewById(R.id.notEventos);
        nomeTextView = (TextView) findViewById(R.id.pnomeTextView);
        dobTextView = (TextView) findViewById(R.id.pdobTextView);
        paiTextView = (TextView) findViewById(R.id.ppai);
        maeTextView = (TextView) findViewById(R.id.pmaeTextView);
        tiposangueTextView = (TextView) findViewById(R.id.pdsangueTextView);
        sangueTextView = (TextView) findViewById(R.id.psangueTextView);
        medulaTextView = (TextView) findViewById(R.id.pmedulaTextView);
        orgaosTextView = (TextView) findViewById(R.id.porgaosTextView);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        editor = preferences.edit();


        // Missing keys fall back to "", so absent profile fields show as blank.
        nomeTextView.setText(preferences.getString("nome",""));
        dobTextView.setText(preferences.getString("nascimento",""));
        paiTextView.setText(preferences.getString("pai",""));
        maeTextView.setText(preferences.getString("mae",""));
        tiposangueTextView.setText(preferences.getString("tipo_sangue",""));
        // Donor flags are stored as "1" for yes and "2" for no; any other value, including a
        // missing key, leaves the view's layout text unchanged.
        if(preferences.getString("doador_sangue","").equals("1")){
            sangueTextView.setText("Sim");
        }else if(preferences.getString("doador_sangue","").equals("2")){
            sangueTextView.setText("Não");
        }
        if(preferences.getString("doador_orgaos","").equals("1")){
            orgaosTextView.setText("Sim");
        }else if(preferences.getString("doador_orgaos","").equals("2")){
            orgaosTextView.setText("Não");
        }
        if(preferences.getString("doador_medula","").equals("1")){
            medulaTextView.setText("Sim");
        }else if(preferences.getString("doador_medula","").equals("2")){
            medulaTextView.setText("Não");
        }

        // Only the exact value "S" turns a switch on; "N", a missing key or any other value leaves
        // it off.
        if(preferences.getString("push_scodrfb","").equals("S")){
            notSupremo.setChecked(true);
        }else{
            notSupremo.setChecked(false);
        }
        if(preferences.getString("push_eventos","").equals("S")){
            notEventos.setChecked(true);
        }else{
            notEventos.setChecked(false);
        }

        OneSignal.startInit(this).init();


        // The listeners are attached after the initial setChecked calls, so loading the saved
        // state does not send tags or rewrite preferences.
        notSupremo.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            JSONObject tags = new JSONObject();
                            try {
                                // tags.put runs first in the same try, so if building the tag
                                // object throws, the preference is not saved and no tag is sent.
                                tags.put("push_scodrfb", "S");
                                editor.putString("push_scodrfb","S");
                                editor.apply();
                                OneSignal.sendTags(tags);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            JSONObject tags = new JSONObject();
                            try {
                                tags.put("push_scodrfb", "N");
                                editor.putString("push_scodrfb","N");
                                editor.apply();
                                OneSignal.sendTags(tags);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );


        notEventos.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Same flow as the notSupremo switch, but for the push_eventos key.
                        if(isChecked){
                            JSONObject tags = new JSONObject();
                            try {
                                tags.put("push_eventos", "S");
                                editor.putString("push_eventos","S");
                                editor.apply();
                                OneSignal.sendTags(tags);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            JSONObject tags = new JSONObject();
                            try {
                                tags.put("push_eventos", "N");
                                editor.putString("push_eventos","N");
                                editor.apply();
                                OneSignal.sendTags(tags);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }
}
