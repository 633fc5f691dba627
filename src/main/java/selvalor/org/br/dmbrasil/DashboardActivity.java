/*
 * Shows the member's home screen from values kept in default SharedPreferences: name, registration
 * type, group, profile percentage and a carousel of badges, plus buttons that open other screens.
 * onCreate reads those values, hooks the online-only buttons when "internet" is "online", builds
 * the badge list through fixSelos and sets up a QR-code detector with a camera source. Tapping the
 * QR button shows its layout and calls requestcamera, which starts the camera when the preview
 * surface is ready or asks for camera permission, finishing in onRequestPermissionsResult. The
 * first online visit sends push tags and asks about notifications, then sets "acesso" to "mais" so
 * later visits skip that step. Web buttons store an address under "url" before starting
 * WebviewActivity.
 */
package selvalor.org.br.dmbrasil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.onesignal.OneSignal;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton filesButton, qrcodeButton, atasButton,sisdmButton, noticiasButton, capitulosButton, faleconoscoButton, regularidadeButton, contatosButton, demolayButton, logoutButton, nextSeloButton, backSeloButton, backgroundPerfilDash;
    private TextView nameTextView, subtitleTextView, situacaoTextView,idTextView,perfilTextView;
    private ImageView selocenter, seloleft, seloright;
    /**
     * selos holds drawable ids of earned badges in display order, selosCount is how many slots are
     * filled, and indexSelos is one more than the position shown in the center view.
     */
    private int selosCount, indexSelos, selos[];
    private SharedPreferences preferences;
    /**
     * One Editor is reused for every write, and each write is followed by apply.
     */
    private SharedPreferences.Editor editor;

    //qrcode
    private TextView txtResult;
    private SurfaceView cameraPreview;
    private BarcodeDetector barcodeDetector;
    /**
     * Feeds preview frames to barcodeDetector; it is started on the preview surface and stopped
     * when that surface is destroyed.
     */
    private CameraSource cameraSource;
    /**
     * Kept so requestcamera can remove the previous callback before adding a new one.
     */
    private SurfaceHolder.Callback cameraCallback;
    /**
     * Request code sent with the camera permission request, and answered in
     * onRequestPermissionsResult.
     */
    final int RequestCameraPermissionID = 1001;
    private RelativeLayout qrCodeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor=preferences.edit();


        //Call component's
        filesButton = (ImageButton) findViewById(R.id.filesButton);
        qrcodeButton = (ImageButton) findViewById(R.id.qrCodeButton);
        atasButton = (ImageButton) findViewById(R.id.atasButton);
        sisdmButton = (ImageButton) findViewById(R.id.sisdmButton);
        noticiasButton = (ImageButton) findViewById(R.id.noticiasButton);
        capitulosButton = (ImageButton) findViewById(R.id.capitulosButton);
        faleconoscoButton = (ImageButton) findViewById(R.id.faleconoscoButton);
        regularidadeButton = (ImageButton) findViewById(R.id.regularidadeButton);
        contatosButton = (ImageButton) findViewById(R.id.contatoButton);
        demolayButton = (ImageButton) findViewById(R.id.demolayButton);
        logoutButton = (ImageButton) findViewById(R.id.logoutButton);
        backgroundPerfilDash = (ImageButton) findViewById(R.id.backgroundPerfilDash);
        backSeloButton = (ImageButton) findViewById(R.id.backSeloButton);
        nextSeloButton = (ImageButton) findViewById(R.id.nextSeloButton);


        nameTextView = (TextView) findViewById(R.id.nameTextView);
        subtitleTextView = (TextView) findViewById(R.id.subtitleTextView);
        situacaoTextView = (TextView) findViewById(R.id.situacaoTextView);
        idTextView = (TextView) findViewById(R.id.idTextView);
        perfilTextView = (TextView) findViewById(R.id.perfilTextView);




        selocenter = (ImageView) findViewById(R.id.seloCenterImageView);
        seloright = (ImageView) findViewById(R.id.seloRightImageView);
        seloleft = (ImageView) findViewById(R.id.seloLeftImageView);

        qrCodeLayout=(RelativeLayout) findViewById(R.id.qrCodeLayout);


        // The six web and map buttons get listeners only when "internet" reads "online"; otherwise
        // taps on them do nothing.
        if (preferences.getString("internet","").equals("online")) {
            sisdmButton.setOnClickListener(this);
            noticiasButton.setOnClickListener(this);
            capitulosButton.setOnClickListener(this);
            faleconoscoButton.setOnClickListener(this);
            regularidadeButton.setOnClickListener(this);
            contatosButton.setOnClickListener(this);
            // dialog, called from tryOneSignal, sets "acesso" to "mais", so after it has run this
            // block is skipped. The two push flags are written first because apply updates the
            // in-memory preferences at once, so tryOneSignal reads "S" back into the tags.
            if (!preferences.getString("acesso", "").equals("mais")) {
                editor.putString("push_scodrfb", "S");
                editor.putString("push_eventos", "S");
                editor.apply();
                tryOneSignal();
            }
        }

        demolayButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        backgroundPerfilDash.setOnClickListener(this);
        nextSeloButton.setOnClickListener(this);
        backSeloButton.setOnClickListener(this);
        filesButton.setOnClickListener(this);
        qrcodeButton.setOnClickListener(this);
        atasButton.setOnClickListener(this);

        String tipoCadastro="";
        // Maps the stored codes "1" to "6" to labels; any other value, or a missing key, leaves
        // the label empty.
        switch (preferences.getString("situacao","")){
            case "1":
                tipoCadastro="DM ATIVO";
                break;
            case "2":
                tipoCadastro="SÊNIOR";
                break;
            case "3":
                tipoCadastro="MAÇOM";
                break;
            case "4":
                tipoCadastro="SÊNIOR/MAÇOM";
                break;
            case "5":
                tipoCadastro="ESCUDEIRO";
                break;
            case "6":
                tipoCadastro="MÃES";
                break;
        }
        nameTextView.setText(preferences.getString("nome",""));
        situacaoTextView.setText(tipoCadastro);
        idTextView.setText("ID: "+preferences.getString("id", ""));
        perfilTextView.setText("PERFIL: "+preferences.getString("percentual", "")+"%");
        // Code "6" shows the club, "5" the castle and every other value the chapter, each as a
        // name followed by a number.
        if(preferences.getString("situacao","").equals("6")){
            subtitleTextView.setText("Clube "+preferences.getString("clube_nome","")+" nº"+preferences.getString("clube_numero", ""));
        }
        else if(preferences.getString("situacao","").equals("5")){
            subtitleTextView.setText("Castelo " + preferences.getString("castelo_nome", "") + " nº" + preferences.getString("castelo_numero", ""));
        }else {
            subtitleTextView.setText("Capítulo " + preferences.getString("capitulo_nome", "") + " nº" + preferences.getString("capitulo_numero", ""));
        }
        // Index 1 shows selos[0], selos[1] and selos[2], the same three that fixSelos puts into
        // the views.
        indexSelos = 1;
        // At most 13 badges can be added: the two situacao badges exclude each other and the other
        // checks add at most 12, so the 15 slots are enough.
        selos = new int[15];

        // fixSelos needs selos allocated and the carousel views found, so it runs after both.
        this.fixSelos();
        int Permission_All =1;
        String[] Permissions={
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_NETWORK_STATE
        };

        // These permissions are asked for together, and only when neither fine nor coarse location
        // is granted. The answer arrives with request code 1, which onRequestPermissionsResult
        // passes only to super.
        if(ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)!=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)!=
                        PackageManager.PERMISSION_GRANTED
                ){
            ActivityCompat.requestPermissions(this, Permissions, Permission_All);
        }
        //qrcode
        cameraPreview=(SurfaceView) findViewById(R.id.surfaceView);
        txtResult=(TextView) findViewById(R.id.textView);
        // Only QR codes are decoded, and the camera asks for 640 by 480 preview frames; nothing is
        // scanned until requestcamera hooks up the surface callback and the processor.
        barcodeDetector=new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        cameraSource=new CameraSource.Builder(this,barcodeDetector)
                .setRequestedPreviewSize(640,480)
                .build();
        // The meetings button is shown only when "ata" is "1"; otherwise it keeps the visibility
        // set in the layout.
        if(preferences.getString("ata","").equals("1")){
            atasButton.setVisibility(View.VISIBLE);
        }
    }
    //qrcode
    private void requestcamera(){
        // Each tap replaces the callback of the tap before, so the surface starts one camera.
        cameraPreview.getHolder().removeCallback(cameraCallback);
        // surfaceCreated starts the camera if permission is held and otherwise asks for it.
        // surfaceDestroyed stops the camera, so it runs only while the preview is on screen.
        cameraCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                if(ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.CAMERA)!=
                        PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(DashboardActivity.this, new String[]{
                            Manifest.permission.CAMERA
                    },RequestCameraPermissionID);
                }else {
                    try {
                        cameraSource.start(cameraPreview.getHolder());
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        };
        cameraPreview.getHolder().addCallback(cameraCallback);
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Detections are delivered off the main thread, so the text view is updated
                // through post. Only the first code found in a frame is shown, and a frame with
                // none leaves the last result in place.
                final SparseArray<Barcode> qrcodes=detections.getDetectedItems();
                if(qrcodes.size()!=0){
                    txtResult.post(new Runnable() {
                        @Override
                        public void run() {
                            txtResult.setText(qrcodes.valueAt(0).displayValue);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The surface was created before the answer, so the camera starts here once it is granted.
        if (requestCode == RequestCameraPermissionID && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(cameraPreview.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the badge list in a fixed order, and selosCount ends as the badge count. The value
     * "0000-00-00" means not earned. A missing key reads as "", which is not that value, so it
     * counts as earned.
     */
    private void fixSelos() {
        selosCount = 0;
        // Codes "6" and "3" exclude each other, so at most one of these two badges is added, and
        // it always comes first.
        if (preferences.getString("situacao", "").equals("6")) {
            selos[selosCount] = R.drawable.maes;
            selosCount++;
        }if (preferences.getString("situacao", "").equals("3")) {
            selos[selosCount] = R.drawable.macom;
            selosCount++;
        }if (! preferences.getString("cavaleiro_anon", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.anon;
            selosCount++;
        }if (! preferences.getString("cavaleiro_cadencia", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.cadencia;
            selosCount++;
        }if (! preferences.getString("cavaleiro_fidelidade", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.fidelidade;
            selosCount++;
        }if (! preferences.getString("cavaleiro_triade", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.triade;
            selosCount++;
        }if (! preferences.getString("chama_imortal", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.imortal;
            selosCount++;
        }if (! preferences.getString("chevalier", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.chevalier;
            selosCount++;
        }if (! preferences.getString("cavalaria", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.cavalaria;
            selosCount++;
        }if (! preferences.getString("cruz_salem", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.salem;
            selosCount++;
        }if (! preferences.getString("ebano", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.ebano;
            selosCount++;
        }if (! preferences.getString("ex_templario", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.templario;
            selosCount++;
        }if (! preferences.getString("pacto_secreto", "").equals("0000-00-00")) {
            selos[selosCount] = R.drawable.secreto;
            selosCount++;
        }if (preferences.getString("percentual", "").equals("100")) {
            selos[selosCount] = R.drawable.perfil100;
            selosCount++;
        }
        // Each branch fills the views for its count: one badge hides the side views and arrows,
        // two hide the right view and arrows, three hide only the arrows, and more than three keep
        // the arrows and start at selos[0] to selos[2]. With no badge no branch runs, and the
        // views keep their layout state.
        if (selosCount == 1) {
            seloleft.setVisibility(View.GONE);
            seloright.setVisibility(View.GONE);
            nextSeloButton.setVisibility(View.GONE);
            backSeloButton.setVisibility(View.GONE);
            selocenter.setImageDrawable(this.getResources().getDrawable(selos[0]));
        }if (selosCount == 2) {
            seloright.setVisibility(View.GONE);
            nextSeloButton.setVisibility(View.GONE);
            backSeloButton.setVisibility(View.GONE);
            selocenter.setImageDrawable(this.getResources().getDrawable(selos[0]));
            seloleft.setImageDrawable(this.getResources().getDrawable(selos[1]));
        }if (selosCount == 3) {
            nextSeloButton.setVisibility(View.GONE);
            backSeloButton.setVisibility(View.GONE);
            selocenter.setImageDrawable(this.getResources().getDrawable(selos[0]));
            seloleft.setImageDrawable(this.getResources().getDrawable(selos[1]));
            seloright.setImageDrawable(this.getResources().getDrawable(selos[2]));
        }if (selosCount > 3) {
            selocenter.setImageDrawable(this.getResources().getDrawable(selos[0]));
            seloleft.setImageDrawable(this.getResources().getDrawable(selos[1]));
            seloright.setImageDrawable(this.getResources().getDrawable(selos[2]));
        }
    }


    /**
     * Notifications are marked as asked before the dialog is shown, so a later onCreate skips
     * tryOneSignal even if the dialog is dismissed. "Sim" subscribes and "Não" unsubscribes, while
     * a dismissal changes nothing.
     */
    private void dialog() {
        editor.putString("acesso","mais");
        editor.apply();

        // Pergunta se o usuário deseja receber notificações
        new AlertDialog.Builder(this)
                .setTitle("Notificações")
                .setMessage("Deseja receber notificações da sobre a Ordem Aurora?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OneSignal.setSubscription(true);
            }
        })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OneSignal.setSubscription(false);
            }
        }).setIcon(android.R.drawable.ic_dialog_info).show();
    }

    private void tryOneSignal() {
        try {
            // The push library is initialized before any tags are sent. The tags are profile
            // values read from preferences, and a missing key is sent as an empty string.
            OneSignal.startInit(this).init();

            JSONObject tags = new JSONObject();
            tags.put("nome", preferences.getString("nome",""));
            tags.put("id", preferences.getString("id",""));
            tags.put("capitulo_nome",preferences.getString("capitulo_nome",""));
            tags.put("capitulo_uf",preferences.getString("capitulo_uf",""));
            tags.put("cargo_supremo",preferences.getString("cargo_supremo",""));
            tags.put("castelo_nome", preferences.getString("castelo_nome", ""));
            tags.put("castelo_uf", preferences.getString("castelo_uf", ""));
            tags.put("gce_numero", preferences.getString("gce_numero",""));
            tags.put("gce_uf", preferences.getString("gce_uf",""));
            tags.put("percentual", preferences.getString("percentual",""));
            tags.put("priorado_nome", preferences.getString("priorado_nome", ""));
            tags.put("priorado_uf", preferences.getString("priorado_uf", ""));
            tags.put("situacao", preferences.getString("situacao",""));
            tags.put("clube_nome", preferences.getString("clube_nome",""));
            tags.put("cnod2017", preferences.getString("cnod2017",""));
            tags.put("corte_nome", preferences.getString("corte_nome",""));
            tags.put("push_scodrfb",preferences.getString("push_scodrfb", ""));
            tags.put("push_eventos", preferences.getString("push_eventos",""));
            OneSignal.sendTags(tags);

            // The dialog is reached only after every tag was added without a JSONException.
            dialog();

        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(),""+e,Toast.LENGTH_LONG);
        }

    }


    @Override
    public void onClick(View v) {
        Intent newIntent = null;
        switch (v.getId()){
            case R.id.nextSeloButton:
                // Moves forward while a badge exists to the right of the three shown. Example:
                // with selosCount 5, indexSelos goes from 1 up to 3, showing selos[2], selos[3] and
                // selos[4]; at 3, the check 3 < 3 stops it.
                if (indexSelos < (selosCount - 2)) {
                    indexSelos++;
                    selocenter.setImageDrawable(this.getResources().getDrawable(selos[indexSelos - 1]));
                    seloleft.setImageDrawable(this.getResources().getDrawable(selos[indexSelos]));
                    seloright.setImageDrawable(this.getResources().getDrawable(selos[indexSelos + 1]));
                }
            break;
            case R.id.backSeloButton:
                // Moves back while the center is not the first badge; the selosCount check keeps
                // it idle when all badges fit in the three views.
                if (indexSelos > 1 && selosCount > 3) {
                    indexSelos--;
                    selocenter.setImageDrawable(this.getResources().getDrawable(selos[indexSelos - 1]));
                    seloleft.setImageDrawable(this.getResources().getDrawable(selos[indexSelos]));
                    seloright.setImageDrawable(this.getResources().getDrawable(selos[indexSelos + 1]));
                }
            break;
            case R.id.backgroundPerfilDash:
                newIntent=new Intent(this,PerfilActivity.class);
                startActivity(newIntent);
            break;
            // Only starts LoginActivity; no preference is cleared here.
            case R.id.logoutButton:
                newIntent=new Intent(this,LoginActivity.class);
                startActivity(newIntent);
            break;
            case R.id.sisdmButton:
                // Each web button stores its address under "url" with apply, which updates the
                // in-memory value at once, and then starts WebviewActivity.
                editor.putString("url","https://sis.orgsite.example/new/index");
                editor.apply();
                newIntent=new Intent(this,WebviewActivity.class);
                startActivity(newIntent);
            break;
            case R.id.noticiasButton:
                editor.putString("url","https://www.portal.example/mobile/");
                editor.apply();
                newIntent=new Intent(this,WebviewActivity.class);
                startActivity(newIntent);
            break;
            case R.id.demolayButton:
                editor.putString("url","https://campanha.portal.example");
                editor.apply();
                newIntent=new Intent(this,WebviewActivity.class);
                startActivity(newIntent);
            break;
            case R.id.capitulosButton:
                newIntent=new Intent(this,MapsActivity2.class);
                startActivity(newIntent);
            break;
            case R.id.faleconoscoButton:
                editor.putString("url","https://sis.orgsite.example/helpdesk/index");
                editor.apply();
                newIntent=new Intent(this,WebviewActivity.class);
                startActivity(newIntent);
            break;
            case R.id.filesButton:
                editor.putString("url","https://sis.orgsite.example/publicacoes");
                editor.apply();
                newIntent=new Intent(this,WebviewActivity.class);
                startActivity(newIntent);
            break;
            case R.id.regularidadeButton:
                editor.putString("url","https://app.portal.example/regularidade");
                editor.apply();
                newIntent=new Intent(this,WebviewActivity.class);
                startActivity(newIntent);
            break;
            case R.id.contatoButton:
                editor.putString("url","https://app.portal.example/contatos");
                editor.apply();
                newIntent=new Intent(this,WebviewActivity.class);
                startActivity(newIntent);
            break;
            case R.id.qrCodeButton:
                // Showing the layout lets the preview surface be created, which runs the callback
                // that requestcamera adds.
                qrCodeLayout.setVisibility(View.VISIBLE);
                requestcamera();
            break;
            case R.id.atasButton:
                newIntent=new Intent(this,AtasActivity.class);
                startActivity(newIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Hiding the layout destroys the preview surface, which stops the camera through
        // surfaceDestroyed. super is not called, so Back never closes this screen.
        if(qrCodeLayout.getVisibility()==View.VISIBLE){
            qrCodeLayout.setVisibility(View.GONE);

        }
    }

}
