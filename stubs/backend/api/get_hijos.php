<?php
// Backend stand-in: the children of the parent with the given email, from datos.php; [] for none.
header('Content-Type: application/json');
$datos = require __DIR__ . '/../datos.php';
$email = $_GET['email'] ?? '';
$hijos = [];
foreach ($datos['padres'] as $padre) {
    if ($padre['email'] !== $email) continue;
    foreach ($datos['hijos'] as $hijo) {
        if ($hijo['padre_id'] === $padre['id']) {
            unset($hijo['padre_id'], $hijo['pin']);
            $hijos[] = $hijo;
        }
    }
}
echo json_encode($hijos);
